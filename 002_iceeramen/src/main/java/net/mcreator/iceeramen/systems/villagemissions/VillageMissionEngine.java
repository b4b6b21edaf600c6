package net.mcreator.iceeramen.systems.villagemissions;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.XpBoostService;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyEras;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import java.util.ArrayList;
import java.util.Iterator;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleProgress;
import net.minecraft.world.World;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.fishing.FishingMissionRewardService;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.minecraft.util.DamageSource;
import net.mcreator.iceeramen.systems.bosses.ManagedWorldBossActorPolicy;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoExplosionProtectionSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.util.math.vector.Vector3d;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.pathfinding.Path;
import net.minecraft.pathfinding.PathPoint;
import net.minecraft.util.math.AxisAlignedBB;
import net.mcreator.iceeramen.systems.progression.RewardGrantService;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleDutyOrders;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSummons;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import net.mcreator.iceeramen.entity.AcademyCloneEntity;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.systems.jutsu.InuzukaPartner;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.entity.passive.TameableEntity;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;

/**
 * Server-authoritative village mission lifecycle orchestration.
 */
public final class VillageMissionEngine {
    /**
     * All fields are final, so any change to a membership means a new instance.
     */
    private final static class Membership {
        final VillageMissionTypes.VillageId village; final boolean kage; final boolean authoritative; final long checkedAt;
        Membership(VillageMissionTypes.VillageId village, boolean kage, boolean authoritative, long checkedAt) { this.village=village; this.kage=kage; this.authoritative=authoritative; this.checkedAt=checkedAt; }
    }
    /**
     * Distinct single bits, so several recovery steps can be recorded together in one int.
     */
    static final int COMPETITIVE_RECOVERY_DEADLINE_INITIALIZED = 1 << 0;
    static final int COMPETITIVE_RECOVERY_READY_STARTED = 1 << 1;
    static final int COMPETITIVE_RECOVERY_READY_CLEARED = 1 << 2;
    static final int COMPETITIVE_RECOVERY_ACTIVATED = 1 << 3;
    static final int COMPETITIVE_RECOVERY_TIMED_OUT = 1 << 4;
    /**
     * These reuse bit 0 and bit 1, so checkpoint flags must never share a field with the
     * competitive recovery flags.
     */
    private static final int CHECKPOINT_ENCOUNTER_CLEARED = 1 << 0;
    private static final int CHECKPOINT_ENCOUNTER_MUTATED = 1 << 1;
    private static final String PLAYER_RECEIPTS="village_mission_reward_receipts";
    private static final String LEGACY_MIGRATION="village_mission_migration";
    private static final String TURN_IN_DEBITS="village_mission_turn_in_debits";
    private static final String TURN_IN_LAST_REQUEST="village_mission_turn_in_last_request";
    private static final String TURN_IN_LAST_REQUEST_TICK="village_mission_turn_in_last_request_tick";
    /**
     * 4 ticks is 0.2 seconds at 20 ticks per second.
     */
    private static final long TURN_IN_REQUEST_RATE_TICKS=4L;
    private static final String PENDING_RETURN_VILLAGE="village_mission_pending_return_village";
    private static final double ESCORT_PARTICIPANT_RADIUS=40.0D;
    private static final double ESCORT_FOLLOW_START_DISTANCE=1.75D;
    private static final double ESCORT_FOLLOW_STOP_DISTANCE=1.0D;
    private static final double ESCORT_MOVEMENT_SPEED_MULTIPLIER=2.5D;
    private static final double ESCORT_SPECIAL_TRAVERSAL_SPEED_LIMIT=1.35D;
    private static final double ESCORT_FORMATION_TRAILING_DISTANCE=2.25D;
    private static final double ESCORT_FORMATION_LATERAL_SPACING=1.8D;
    private static final double ESCORT_FORMATION_ROW_SPACING=2.25D;
    private static final double ESCORT_FORMATION_ROSTER_RADIUS=128.0D;
    /**
     * Squared speed, so the threshold is a speed of 0.2 (0.2 × 0.2 = 0.04).
     */
    private static final double ESCORT_PASSIVE_COLLISION_BRAKE_SPEED_SQ=0.04D;
    private static final long ESCORT_REPATH_INTERVAL_TICKS=12L;
    /**
     * Squared distance: the target must move 2.5 blocks (2.5 × 2.5 = 6.25) to count as moved.
     */
    private static final double ESCORT_REPATH_TARGET_MOVEMENT_SQ=6.25D;
    private static final double ESCORT_SUBTARGET_DISTANCE=7.0D;
    private static final int ESCORT_SUBTARGET_ATTEMPTS=3;
    private static final double ESCORT_DIRECT_PATH_DISTANCE=32.0D;
    private static final int ESCORT_NAVIGATION_RADIUS=2;
    private static final int ESCORT_NAVIGATION_VERTICAL_SEARCH=6;
    /**
     * Nearest levels first, down before up at each step, out to ±6. Keep the last pair in step
     * with ESCORT_NAVIGATION_VERTICAL_SEARCH.
     */
    private static final int[] ESCORT_NAVIGATION_Y_OFFSETS={0,-1,1,-2,2,-3,3,-4,4,-5,5,-6,6};
    private static final long ESCORT_STALL_TICKS=120L;
    private static final long ESCORT_DETOUR_TICKS=120L;
    private static final long ESCORT_WALL_CLIMB_TICKS=160L;
    private static final long ESCORT_FAILED_CLIMB_COOLDOWN_TICKS=200L;
    private static final long ESCORT_RECENT_CLIMB_PROGRESS_TICKS=40L;
    private static final double ESCORT_DETOUR_FORWARD_DISTANCE=2.5D;
    /**
     * Squared distance: arrival within 1.5 blocks of the detour point (1.5 × 1.5 = 2.25).
     */
    private static final double ESCORT_DETOUR_ARRIVAL_DISTANCE_SQ=2.25D;
    /**
     * Squared distance: 0.5 blocks of movement (0.5 × 0.5 = 0.25) counts as progress.
     */
    private static final double ESCORT_MOVEMENT_PROGRESS_DISTANCE_SQ=0.25D;
    private static final String ESCORT_DETOUR_ACTIVE="iceeramen_village_escort_detour_active";
    private static final String ESCORT_DETOUR_TARGET="iceeramen_village_escort_detour_target";
    private static final String ESCORT_DETOUR_EXPIRES="iceeramen_village_escort_detour_expires";
    private static final double ESCORT_CLIMB_FIRST_RISE=1.5D;
    private static final String ESCORT_CLIMB_EXPIRES="iceeramen_village_escort_climb_expires";
    private static final String ESCORT_CLIMB_MAX_Y="iceeramen_village_escort_climb_max_y";
    private static final String ESCORT_CLIMB_LAST_UPWARD_TICK="iceeramen_village_escort_climb_last_upward_tick";
    private static final String ESCORT_CLIMB_COOLDOWN_UNTIL="iceeramen_village_escort_climb_cooldown_until";
    private static final String ESCORT_SAMPLE_ACTIVE="iceeramen_village_escort_sample_active";
    private static final String ESCORT_SAMPLE_X="iceeramen_village_escort_sample_x";
    private static final String ESCORT_SAMPLE_Y="iceeramen_village_escort_sample_y";
    private static final String ESCORT_SAMPLE_Z="iceeramen_village_escort_sample_z";
    private static final String ESCORT_SAMPLE_PATH_INDEX="iceeramen_village_escort_sample_path_index";
    private static final String ESCORT_GUIDE="iceeramen_village_escort_guide";
    private static final String ESCORT_FORMATION_SLOT="iceeramen_village_escort_formation_slot";
    private static final String ESCORT_FORMATION_HEADING_ACTIVE="iceeramen_village_escort_heading_active";
    private static final String ESCORT_FORMATION_HEADING_X="iceeramen_village_escort_heading_x";
    private static final String ESCORT_FORMATION_HEADING_Z="iceeramen_village_escort_heading_z";
    private static final String ESCORT_PATH_TARGET="iceeramen_village_escort_path_target";
    private static final String ESCORT_PATH_REQUEST_TICK="iceeramen_village_escort_path_request_tick";
    private static final String ESCORT_STEERING_ACTIVE="iceeramen_village_escort_steering_active";
    private static final int ACTOR_RESTORE_CONFIRMATION_CHECKS=3;
    private static final long CHECKPOINT_SPAWN_RETRY_TICKS=20L;
    private static final long CHECKPOINT_ACTOR_MISSING_CONFIRMATION_TICKS=40L;
    private static final long UNLOADED_ACTOR_REPLACEMENT_TICKS=200L;
    private static final long MATERIALIZATION_RETRY_TICKS=20L;
    private static final long MATERIALIZATION_TRANSIENT_RETRY_TICKS=4L;
    private static final int MATERIALIZATION_INSTANCE_BUDGET_PER_TICK=4;
    private static final int MATERIALIZATION_INSTANCE_INSPECTION_BUDGET_PER_TICK=16;
    private static final double MATERIALIZATION_PREFLIGHT_VERTICAL_SLACK=4.0D;
    private static final String MATERIALIZATION_GENERATION="iceeramen_village_mission_generation";
    private static final String MATERIALIZATION_KEY="iceeramen_village_mission_materialization_key";
    private static final String PENDING_LOADED_PLACEMENT_VALIDATION="iceeramen_village_mission_validate_loaded_placement";
    private static final String LOADED_PLACEMENT_VALIDATION_TICK="iceeramen_village_mission_validate_loaded_placement_tick";
    private static final String LOADED_PLACEMENT_QUARANTINE_STATE="iceeramen_village_mission_loaded_placement_quarantine";
    /**
     * 20 ticks is 1 second; the forced value of 100 ticks is 5 seconds.
     */
    private static final long LOADED_PLACEMENT_VALIDATION_DELAY_TICKS=20L;
    private static final long LOADED_PLACEMENT_VALIDATION_FORCE_TICKS=100L;
    /**
     * 300000 ms is 5 minutes.
     */
    private static final long MEMBERSHIP_CACHE_MILLIS=300000L;
    /** Multiplier applied to village mission experience rewards. */
    static final double VILLAGE_MISSION_XP_REWARD_MULTIPLIER = 2.0D;
    private static final Map<UUID,Membership> MEMBERSHIP=new HashMap<>();
    /**
     * Insertion-ordered with no duplicates, so queuing an instance twice keeps its first position.
     */
    private static final Set<UUID> PRIORITY_MATERIALIZATIONS=new LinkedHashSet<>();
    // Access-ordered per-world state, keeping at most eight worlds.
    private static final Map<ServerWorld,MaterializationTickState> MATERIALIZATION_TICK_STATES=
            new LinkedHashMap<ServerWorld,MaterializationTickState>(4, 0.75F, true) {
                @Override protected boolean removeEldestEntry(
                        Map.Entry<ServerWorld,MaterializationTickState> eldest) {
                    return size() > 8;
                }
            };
    private static int materializationInstanceCursor;

    private static final class MaterializationTickState {
        /**
         * Long.MIN_VALUE marks that no game tick has been recorded yet.
         */
        private long gameTime=Long.MIN_VALUE;
        private final Set<UUID> attemptedInstances=new HashSet<>();
        private final Set<UUID> visitedInstances=new HashSet<>();
        private final Map<UUID,String> selectedActors=new HashMap<>();
    }
    static final int PARTY_CONTRACT_MAX_PLAYERS=4;
    static final double PARTY_CONTRACT_RADIUS=64.0D;
    private VillageMissionEngine() {}
    public static CompoundNBT createSnapshot(ServerPlayerEntity player){
        return createSnapshot(player, false);
    }

    /**
     * Creates the mission-board snapshot for the menu, using the bounded service record.
     */
    public static CompoundNBT createMenuSnapshot(ServerPlayerEntity player){
        return createSnapshot(player, true);
    }

    /**
     * The menu variant uses the bounded service record; the full record is used otherwise.
     */
    private static CompoundNBT createSnapshot(ServerPlayerEntity player,boolean boundedMenuServiceRecord){
        // Menu snapshots accept a cached membership (false), while start and reroll force a
        // refresh (true). Legacy data is migrated before the saved data is read.
        migrateLegacy(player); VillageMissionSavedData data=VillageMissionSavedData.get((ServerWorld)player.field_70170_p); Membership membership=membership(player,false); reconcileNormalMissionVillage(player,data,membership);
        CompoundNBT root=new CompoundNBT(); XpBoostService.putSnapshot(player,root); root.func_74757_a("village_system",true); root.func_74778_a("player_village", membership.village==null?"":membership.village.displayName());
        boolean villageBoard=membership.village!=null; root.func_74757_a("coordinator_session",villageBoard);
        boolean turnInSession=villageBoard && canUseVillageBoard(player,membership.village); root.func_74757_a("turn_in_session",turnInSession); root.func_74778_a("turn_in_session_text", turnInSession?"Turn in from the Missions board":"Join a village to turn in mission items."); root.func_74757_a("board_locked",false); root.func_74778_a("board_lock_text","Join a village to receive village contracts.");
        root.func_74772_a("cycle_start",data.cycleStartMillis()); root.func_74772_a("cycle_end",data.cycleEndMillis()); root.func_74772_a("cycle_index",data.cycleIndex());
        root.func_218657_a("leaderboard",data.leaderboard(System.currentTimeMillis(),false)); root.func_218657_a("events",publicEvents(data));
        if(membership.village!=null){root.func_74768_a("standing",data.standing(player.func_110124_au(),membership.village)); root.func_74778_a("standing_tier",standingTier(data.standing(player.func_110124_au(),membership.village))); root.func_218657_a("service_record",boundedMenuServiceRecord ? data.menuServiceRecord(player.func_110124_au()) : data.serviceRecord(player.func_110124_au()));}
        VillageMissionInstance active=data.getActive(player.func_110124_au());
        // A terminal mission is reported as no active mission in every active field.
        root.func_74757_a("has_active_mission", active!=null && !active.isTerminal());
        root.func_74768_a("active_count", active!=null && !active.isTerminal()?1:0);
        root.func_74778_a("tracked_mission_id", active!=null && !active.isTerminal()?active.definition.id.toString():"");
        // Mirrors tracked_mission_id and is empty when there is no active mission.
        root.func_74778_a("active_mission_id", root.func_74779_i("tracked_mission_id"));
        long rerollNow=System.currentTimeMillis();
        root.func_74768_a("reroll_cooldown_seconds", data.missionRerollCooldownSeconds(player.func_110124_au(),rerollNow));
        String rerollLock=rerollLockText(player,data,active,membership,rerollNow);
        // can_reroll is true exactly when rerollLockText gives no reason.
        root.func_74757_a("can_reroll",rerollLock.isEmpty()); root.func_74778_a("reroll_lock_text",rerollLock);
        // Pre-filled with every rank in enum order, so sections.get never returns null and
        // sections keep rank order.
        Map<VillageMissionTypes.MissionRank,ListNBT> sections=new LinkedHashMap<>(); for(VillageMissionTypes.MissionRank rank:VillageMissionTypes.MissionRank.values())sections.put(rank,new ListNBT());
        // Only village members receive board offers; the public standings are shown to everyone.
        if(villageBoard)for(VillageMissionDefinition definition:VillageMissionDeckService.offers(data,player.func_110124_au(),membership.village)){CompoundNBT entry=entry(player,data,definition,active); sections.get(definition.rank).add(entry.func_74737_b()); root.func_218657_a(definition.id.toString(),entry.func_74737_b());}
        // The active mission always gets a top-level entry keyed by its id, even when it is no
        // longer among the board offers.
        if(active!=null&&!active.isTerminal()&&!root.func_74764_b(active.definition.id.toString())) root.func_218657_a(active.definition.id.toString(),entry(player,data,active.definition,active));
        ListNBT rankSections=new ListNBT(); String storyRank=GeninExamStorySystem.createSnapshot(player).func_74779_i("story_rank");
        // A section is locked when the player's level is below the rank minimum or the story rank
        // does not allow it. Lock text is written either way.
        for(VillageMissionTypes.MissionRank rank:VillageMissionTypes.MissionRank.values()){CompoundNBT section=new CompoundNBT(); section.func_74778_a("rank",rank.name()); section.func_74778_a("title",rank.name()+"-Rank Service"); section.func_74768_a("requiredLevel",rank.minimumLevel); boolean locked=ProgressionSystem.getLevel(player)<rank.minimumLevel||!storyEligible(storyRank,rank); section.func_74757_a("locked",locked); section.func_74778_a("lockText",storyLock(storyRank,rank,rank.minimumLevel)); section.func_218657_a("offers",sections.get(rank)); rankSections.add(section);}
        root.func_218657_a("rank_sections",rankSections); if(active!=null&&!active.isTerminal()) root.func_218657_a("active_mission",entry(player,data,active.definition,active)); return root;
    }
    public static boolean start(ServerPlayerEntity player,String definitionId,boolean administratorBypass){ if(player==null || !(player.field_70170_p instanceof ServerWorld)) return false;
        migrateLegacy(player); VillageMissionDefinition definition=VillageMissionContent.get(definitionId); if(definition==null||!definition.enabled) return message(player,"That village mission is not available.");
        // Only the first objective is checked for a resolvable item.
        if(definition.offerFamily==VillageMissionTypes.MissionOfferFamily.PROCUREMENT && !requirementsResolve(definition.objectives.get(0))) return message(player,"That procurement contract requires an item that is not available on this server.");
        // The cycle is brought up to date before any deck or eligibility lookup.
        VillageMissionSavedData data=VillageMissionSavedData.get((ServerWorld)player.field_70170_p); data.ensureCycle(System.currentTimeMillis());
        // Refresh membership before accepting a contract.
        Membership membership=membership(player,true); reconcileNormalMissionVillage(player,data,membership);
        // Only one ordinary village mission at a time.
        if(data.getNormalActive(player.func_110124_au())!=null) return message(player,"Finish or abandon your active village mission first.");
        if(membership.village!=definition.village) return message(player,"This contract belongs to "+definition.village.displayName()+".");
        // Live-event contracts can only be accepted through the administrator bypass.
        if(!administratorBypass && definition.liveEvent) return message(player,"This live event is not currently accepting registrations.");
        // Eligibility is enforced even with an administrator bypass.
        if(!eligible(player,data,definition)) return message(player,eligibilityReason(player,data,definition));
        // Only an administrator bypass may accept a contract that is not on the player's deck.
        if(!administratorBypass && !VillageMissionDeckService.contains(data,player.func_110124_au(),definition)) return message(player,"That contract is no longer on your mission board.");
        // Narrowing happens after the deck check, so the deck is matched against the definition as
        // offered.
        definition=DutyEras.narrow(definition,player);
        VillageMissionInstance instance=new VillageMissionInstance(UUID.randomUUID(),definition,System.currentTimeMillis());
        // The participant and locked village points are set up before the instance is stored.
        // Visibility is refreshed only for competitive or PvP contracts, and the party offer goes
        // out after the initial sync.
        addParticipant(instance,player,membership.village); lockVillagePoints(data,instance,membership.village); data.putInstance(instance); syncCarriedScrollVisual(instance,player.func_184102_h()); queueMaterialization(instance); if(definition.scope==VillageMissionTypes.MissionScope.COMPETITIVE||definition.category==VillageMissionTypes.MissionCategory.PVP) refreshVisibility(instance,player.func_184102_h()); player.func_146105_b(new StringTextComponent("Mission accepted: "+definition.title),false); sync(instance,player.func_184102_h()); if(definition.scope==VillageMissionTypes.MissionScope.PARTY) offerPartyContract(player,data,instance); return true; }
    public static boolean abandon(ServerPlayerEntity player,String definitionId){ if(player==null || !(player.field_70170_p instanceof ServerWorld)) return false; VillageMissionSavedData data=VillageMissionSavedData.get((ServerWorld)player.field_70170_p);
        // Use the live-event mission when its id matches, otherwise the ordinary one.
        VillageMissionInstance instance=data.getEventActive(player.func_110124_au()); if(instance==null || !instance.definition.id.toString().equals(definitionId)) instance=data.getNormalActive(player.func_110124_au());
        // A null or empty id matches whichever mission was found. Any other id must match exactly.
        if(instance==null||instance.isTerminal()||(definitionId!=null&&!definitionId.isEmpty()&&!instance.definition.id.toString().equals(definitionId))) return false;
        if(instance.hasPreparedTurnIn()){
            // A prepared item turn-in must settle before the mission can be abandoned.
            reconcileProcurementTurnIn(player,data,true);
            if(instance.isTerminal()) return true;
            if(instance.hasPreparedTurnIn()) return message(player,"Your item turn-in is still settling and cannot be abandoned yet.");
        }
        // A party member who leaves the contract returns here, and the shared instance is not
        // cancelled.
        if(leavePartyContract(player,data,instance)) return true; cancelInstance(instance,data,player.func_184102_h()); player.func_146105_b(new StringTextComponent("Mission abandoned: "+instance.definition.title),false); return true; }

    /**
     * Replaces the player's active ordinary contract with a different eligible one and consumes the
     * reroll cooldown.
     */
    public static boolean reroll(ServerPlayerEntity player,String definitionId){ if(player==null || !(player.field_70170_p instanceof ServerWorld)) return false;
        migrateLegacy(player); VillageMissionSavedData data=VillageMissionSavedData.get((ServerWorld)player.field_70170_p);
        Membership currentMembership=membership(player,true); reconcileNormalMissionVillage(player,data,currentMembership);
        // The requested id must be the current ordinary contract, which guards against stale board
        // clicks.
        VillageMissionInstance previous=data.getNormalActive(player.func_110124_au()); if(previous==null||previous.isTerminal()||!previous.definition.id.toString().equals(definitionId)) return message(player,"That village mission is no longer active.");
        long now=System.currentTimeMillis(); String locked=rerollLockText(player,data,previous,currentMembership,now); if(!locked.isEmpty()) return message(player,locked);
        // The lock check above guarantees at least one candidate other than the current contract.
        List<VillageMissionDefinition> candidates=rerollCandidates(player,data,previous.definition);
        // Picks uniformly from the candidates using the player's random source. Duty-era narrowing
        // applies only to the chosen one.
        VillageMissionDefinition replacement=DutyEras.narrow(
                candidates.get(player.func_70681_au().nextInt(candidates.size())),player);
        VillageMissionInstance next=new VillageMissionInstance(UUID.randomUUID(),replacement,now);
        // The replacement is built here but not stored until the deck swap and cooldown both
        // succeed.
        addParticipant(next,player,currentMembership.village); lockVillagePoints(data,next,currentMembership.village);
        // Snapshot the deck before the swap so it can be put back if the cooldown cannot be
        // consumed.
        CompoundNBT previousDeck=data.missionDeck(player.func_110124_au(),previous.definition.village);
        if(!VillageMissionDeckService.replaceForReroll(data,player.func_110124_au(),previous.definition,replacement)) return message(player,"That contract is no longer on your mission board. Reopen the mission desk.");
        // Restore the previous deck when the cooldown cannot be consumed.
        if(!data.consumeMissionReroll(player.func_110124_au(),now)) { data.setMissionDeck(player.func_110124_au(),previous.definition.village,previousDeck); return message(player,"Your village mission reroll is still on cooldown."); }
        // The previous contract is cancelled only after both the deck swap and the cooldown have
        // succeeded, and before the replacement is stored.
        cancelInstance(previous,data,player.func_184102_h()); data.putInstance(next); syncCarriedScrollVisual(next,player.func_184102_h()); queueMaterialization(next); if(replacement.scope==VillageMissionTypes.MissionScope.COMPETITIVE||replacement.category==VillageMissionTypes.MissionCategory.PVP) refreshVisibility(next,player.func_184102_h());
        player.func_146105_b(new StringTextComponent("Village mission rerolled: "+replacement.title+". Your next village reroll is available in 1 hour."),false); sync(next,player.func_184102_h()); return true; }
    /**
     * Returns 0 for a null player or one not in a server world.
     */
    public static int rerollCooldownSeconds(ServerPlayerEntity player){
        if(player==null || !(player.field_70170_p instanceof ServerWorld)) return 0;
        return VillageMissionSavedData.get((ServerWorld)player.field_70170_p).missionRerollCooldownSeconds(player.func_110124_au(),System.currentTimeMillis());
    }
    /**
     * Checks run in order and the first failing one gives the reason. Returning no text means a
     * reroll is allowed.
     */
    private static String rerollLockText(ServerPlayerEntity player,VillageMissionSavedData data,VillageMissionInstance active,Membership currentMembership,long now){
        if(active==null||active.isTerminal()) return "Accept a village mission before rerolling.";
        if(active.definition.liveEvent) return "Live event missions cannot be rerolled.";
        if(!player.func_70089_S()||player.field_70128_L||player.func_175149_v()) return "You cannot reroll a mission right now.";
        if(currentMembership.village!=active.definition.village) return "Your village must match the active contract.";
        // Excludes shared contracts: the caller must be the only participant.
        if(active.participants.size()!=1||!active.participants.containsKey(player.func_110124_au())) return "Only your own ordinary village contract can be rerolled.";
        if(active.hasPreparedTurnIn()) return "Your item turn-in is still settling and cannot be rerolled yet.";
        VillageMissionInstance.Participant owner=active.participants.get(player.func_110124_au());
        // Blocked while rewards are resolving, being granted or cleaned up, or once the owner has
        // been rewarded or has ryo prepared.
        if(active.state==VillageMissionTypes.MissionState.RESOLVING||active.state==VillageMissionTypes.MissionState.REWARDING||active.state==VillageMissionTypes.MissionState.CLEANUP||active.currentObjective()==null||owner.rewarded||owner.ryoRewardPrepared) return "Your village mission rewards are settling and cannot be rerolled.";
        int remaining=data.missionRerollCooldownSeconds(player.func_110124_au(),now);
        // Rounds the remaining seconds up to whole minutes, so 1 second shows as 1 minute, 60 as 1
        // and 61 as 2; a nonzero cooldown never shows as 0 minutes.
        if(remaining>0) return "Your next village mission reroll is available in "+((remaining+59)/60)+" minute(s).";
        // Runs last. reroll relies on it to know that a candidate exists.
        if(rerollCandidates(player,data,active.definition).isEmpty()) return "No other eligible "+active.definition.rank.name()+"-rank contract is available.";
        return "";
    }

    /**
     * Replacement definitions from the same village that are not already visible in the player's
     * deck for that rank, and that the player is eligible for.
     */
    private static List<VillageMissionDefinition> rerollCandidates(
            ServerPlayerEntity player,
            VillageMissionSavedData data,
            VillageMissionDefinition previous) {
        List<VillageMissionDefinition> candidates = new ArrayList<>();
        VillageMissionDeckService.RankDeck deck = VillageMissionDeckService.RankDeck.read(
                data.missionDeck(player.func_110124_au(), previous.village)
                        .func_74775_l("Ranks")
                        .func_74775_l(previous.rank.name()));
        List<String> visible = deck.visible;
        // The availability scope is held for the whole loop so that every eligibility check can
        // share it.
        try (ChronicleProgress.AvailabilityScope ignored =
                ChronicleProgress.reuseAvailability()) {
            for (VillageMissionDefinition definition :
                    VillageMissionContent.forVillage(previous.village, false)) {
                if (VillageMissionRerollPolicy.isReplacement(previous, definition)
                        && !visible.contains(definition.id.toString())
                        && eligible(player, data, definition)) {
                    candidates.add(definition);
                }
            }
        }
        return candidates;
    }

    /**
     * Administrative completion of the player's active mission, but only when its id matches
     * definitionId.
     */
    public static boolean forceComplete(ServerPlayerEntity player, String definitionId) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
        VillageMissionInstance instance = data.getActive(player.func_110124_au());
        if (instance == null || !instance.definition.id.toString().equals(definitionId)) {
            return false;
        }
        // An item turn-in objective is only completed here once its debit has been durably
        // committed. This keeps rewards from being granted without the items having been taken.
        if (instance.currentObjective() != null
                && instance.currentObjective().type
                == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
                && !procurementCommitIsDurable(instance, data,
                player.func_184102_h())) {
            return message(player,
                    "Procurement rewards require a committed item turn-in.");
        }
        resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.SUCCESS, false);
        return true;
    }

    /**
     * Reset has no separate behaviour and simply abandons the mission.
     */
    public static boolean reset(ServerPlayerEntity player, String definitionId) {
        return abandon(player, definitionId);
    }

    public static boolean track(ServerPlayerEntity player, String definitionId) {
        VillageMissionInstance instance = player == null
                || !(player.field_70170_p instanceof ServerWorld) ? null
                : VillageMissionSavedData.get((ServerWorld) player.field_70170_p)
                .getActive(player.func_110124_au());
        return instance != null && instance.definition.id.toString().equals(definitionId);
    }

    /**
     * Turn-in order: durable PREPARED record, then the item debit, then the player debit marker,
     * then the settlement commit, then durable COMMITTED, then resolve. Every failure before the
     * debit rolls back with no items taken. Every failure after it leaves records for
     * reconciliation instead of debiting again.
     */
    public static boolean turnInItems(
            ServerPlayerEntity player,
            UUID requestedInstanceId,
            long requestId) {
        if (player == null
                || requestedInstanceId == null
                || requestId <= 0L
                || !(player.field_70170_p instanceof ServerWorld)
                || !player.func_70089_S()
                || player.field_70128_L
                || player.func_175149_v()) {
            return false;
        }
        ServerWorld world = player.func_71121_q();
        VillageMissionSavedData data = VillageMissionSavedData.get(world);
        // The journal must be in sync before anything is prepared or removed.
        if (!VillageMissionTurnInPersistence.synchronizeJournal(
                player.func_184102_h(), data)) {
            return message(player,
                    "The village-office transaction journal needs administrator attention; "
                            + "no items were removed.");
        }
        // A pending turn-in from an earlier request is settled first. When that happens, this
        // request is treated as handled.
        if (reconcileProcurementTurnIn(player, data, true)) return true;
        VillageMissionInstance instance = data.getNormalActive(player.func_110124_au());
        if (instance == null || instance.isTerminal()
                || !requestedInstanceId.equals(instance.instanceId)
                || instance.definition.liveEvent || instance.participants.size() != 1
                || !instance.participants.containsKey(player.func_110124_au())) {
            return message(player, "That procurement turn-in is no longer active.");
        }
        VillageMissionDefinition.Objective objective = instance.currentObjective();
        if (objective == null
                || objective.type != VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
                || instance.definition.offerFamily
                != VillageMissionTypes.MissionOfferFamily.PROCUREMENT
                || !requirementsResolve(objective)) {
            return message(player, "That mission does not have a valid item turn-in objective.");
        }
        Membership current = membership(player, true);
        if (!current.authoritative || current.village != instance.definition.village) {
            return message(player, "Your authoritative village assignment could not be confirmed.");
        }
        // Only the player's own inventory container may be open, so items cannot move through
        // another screen while the plan is applied.
        if (player.field_71070_bA != player.field_71069_bz) {
            return message(player, "Close the open container before turning in mission items.");
        }
        if (!canUseVillageBoard(player, instance.definition.village)) {
            return message(player, "Join your village to turn in mission items.");
        }
        CompoundNBT persistent = player.getPersistentData();
        long lastRequest = persistent.func_74763_f("village_mission_turn_in_last_request");
        long nowTick = world.func_82737_E();
        long lastRequestTick = persistent.func_74763_f("village_mission_turn_in_last_request_tick");
        // Request ids must strictly increase. Any request also arriving within 4 game ticks of the
        // previous one is refused.
        if (requestId <= lastRequest
                || (lastRequest > 0L && nowTick - lastRequestTick < TURN_IN_REQUEST_RATE_TICKS)) {
            return message(player,
                    "That turn-in request was already handled. Please wait a moment.");
        }
        // Stored before planning, so a failed or short plan still uses up this request id.
        persistent.func_74772_a("village_mission_turn_in_last_request", requestId);
        persistent.func_74772_a("village_mission_turn_in_last_request_tick", nowTick);
        List<VillageMissionItemTurnIn.Requirement> requirements = turnInRequirements(objective);
        VillageMissionItemTurnIn.TurnInPlan plan = VillageMissionItemTurnIn.plan(
                player, instance.instanceId, requirements);
        if (!plan.isValid()) {
            return message(player, shortageMessage(objective, plan.getAvailableCounts()));
        }
        String requirementDigest = requirementDigest(instance, objective, player.func_110124_au());
        String receipt = turnInReceipt(instance, objective, player.func_110124_au(),
                requirementDigest);
        // An unfinished prepared turn-in, or a debit marker already present for this receipt,
        // blocks a second debit.
        if (instance.hasPreparedTurnIn() || hasPlayerDebitMarker(player, receipt)) {
            return message(player,
                    "A prior item turn-in is still settling; no additional items were removed.");
        }
        long now = System.currentTimeMillis();
        if (!data.prepareTurnInSettlement(receipt, instance, player.func_110124_au(),
                objective.id, instance.objectiveIndex, requirementDigest, requestId, now)) {
            return message(player, "A different item turn-in is already settling for this mission.");
        }
        try {
            instance.prepareTurnIn(receipt, objective.id, instance.objectiveIndex,
                    player.func_110124_au(), instance.definition.revision,
                    requirementDigest, requestId, now);
        } catch (RuntimeException prepareFailure) {
            data.abandonPreparedTurnInSettlement(receipt);
            if (instance.hasPreparedTurnIn() && !instance.hasCommittedTurnIn()) {
                instance.abandonPreparedTurnIn();
            }
            data.func_76185_a();
            return message(player,
                    "The village office could not prepare that turn-in. No items were removed.");
        }
        // The PREPARED state must be durable before any item is removed. If it is not, the
        // preparation is undone and the world is saved without the settlement.
        if (!VillageMissionTurnInPersistence.saveWorldSettlement(player.func_184102_h(),
                data, instance, receipt, "PREPARED")) {
            data.abandonPreparedTurnInSettlement(receipt);
            if (instance.hasPreparedTurnIn() && !instance.hasCommittedTurnIn()) {
                instance.abandonPreparedTurnIn();
            }
            VillageMissionTurnInPersistence.saveWorldWithoutSettlement(
                    player.func_184102_h(), data, instance, receipt);
            return message(player,
                    "The village office could not durably prepare that turn-in. "
                            + "No items were removed.");
        }
        // When applying fails, the preparation is rolled back and the shortage is reported from a
        // fresh plan, which reflects the inventory as it now stands.
        if (!plan.apply(player)) {
            data.abandonPreparedTurnInSettlement(receipt);
            instance.abandonPreparedTurnIn();
            VillageMissionTurnInPersistence.saveWorldWithoutSettlement(
                    player.func_184102_h(), data, instance, receipt);
            VillageMissionItemTurnIn.TurnInPlan currentPlan =
                    VillageMissionItemTurnIn.plan(player, instance.instanceId, requirements);
            return message(player, shortageMessage(objective, currentPlan.getAvailableCounts()));
        }
        CompoundNBT debit = plan.getAppliedDebit().toNbt();
        // The debit marker is written before the plan is committed, so a crash after this point
        // still leaves a record of the items taken.
        putPlayerDebitMarker(player, instance, objective, receipt, requirementDigest,
                requestId, debit, now);
        plan.commit();
        CompoundNBT marker = playerDebitMarker(player, receipt);
        // Unless the saved marker matches, the debit is left for reconciliation. The next request
        // or reconnect goes through reconcileProcurementTurnIn rather than taking items again.
        if (VillageMissionTurnInPersistence.savePlayerMarker(player,
                "village_mission_turn_in_debits", receipt, marker)
                != VillageMissionTurnInPersistence.MarkerState.MATCH) {
            return message(player,
                    "The item debit is settling. Reconnect before trying again; no second debit will occur.");
        }
        VillageMissionInstance.Participant participant =
                instance.participants.get(player.func_110124_au());
        if (participant == null
                || !data.commitTurnInSettlement(receipt, debit, now)
                || !playerDebitMarkerMatches(player, instance, objective, receipt,
                requirementDigest)) {
            return message(player,
                    "The item debit was saved and is awaiting village-office reconciliation.");
        }
        instance.commitTurnIn(now);
        participant.meaningfulActions++;
        // Progress jumps straight to the target, because a turn-in settles the whole objective at
        // once.
        instance.objectiveProgress = objective.target;
        // The XP reward is locked before the COMMITTED save, so the saved state already contains
        // it.
        lockProcurementPlayerXpReward(player, data, instance,
                VillageMissionTypes.Outcome.SUCCESS);
        if (!VillageMissionTurnInPersistence.saveWorldSettlement(player.func_184102_h(),
                data, instance, receipt, "COMMITTED")) {
            return message(player,
                    "The item debit was saved and is awaiting village-office reconciliation.");
        }
        resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.SUCCESS);
        // Settlement is finalized only after the mission has resolved successfully.
        finalizeProcurementSettlement(player, data, instance, receipt);
        return true;
    }

    public static void tick(ServerWorld world) {
        if (world == null) return;
        // Interaction sessions are ticked in every dimension that has them. Everything below runs
        // only in the World.field_234918_g_ dimension.
        if (VillageMissionInteractionService.hasSessionsFor(world)) {
            VillageMissionInteractionService.tick(world);
        }
        if (world.func_234923_W_() != World.field_234918_g_) return;
        long gameTime = world.func_82737_E();
        long now = System.currentTimeMillis();
        VillageMissionSavedData data = VillageMissionSavedData.get(world);
        data.ensureCycle(now);
        List<VillageMissionInstance> active = data.runtimeInstancesForTick();
        // Materialization and escort control run every tick. Events and per-instance logic run
        // every 20 ticks, terminal purging every 100, and the leaderboard every 6000.
        tickMaterializationPump(world, data, active);
        for (VillageMissionInstance instance : active) {
            if (instance.isTerminal()) continue;
            tickEscortController(world, data, instance);
        }
        if (gameTime % 20L == 0L) {
            tickEvents(world, data, now);
            for (VillageMissionInstance instance : active) {
                if (instance.isTerminal()) continue;
                tickInstance(world, data, instance, now);
            }
        }
        if (gameTime % 100L == 0L) data.purgeTerminal(100);
        if (gameTime % 6000L == 0L) data.leaderboard(now, true);
    }

    /**
     * A TURN_IN_ITEMS objective has nothing to spawn. It is marked activated and never goes into
     * the priority queue.
     */
    private static void queueMaterialization(VillageMissionInstance instance) {
        if (instance == null || instance.isTerminal()) return;
        VillageMissionDefinition.Objective objective = instance.currentObjective();
        if (objective != null
                && objective.type
                == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
            instance.objectiveActivated = true;
            return;
        }
        PRIORITY_MATERIALIZATIONS.add(instance.instanceId);
    }

    // Queued instances are tried first, then a rotating sweep over the active instances.
    private static void tickMaterializationPump(
            ServerWorld world, VillageMissionSavedData data,
            List<VillageMissionInstance> active) {
        // With nothing active, both the queue and the cursor are reset, so no stale ids are left
        // behind.
        if (world == null || data == null
                || active == null || active.isEmpty()) {
            materializationInstanceCursor = 0;
            PRIORITY_MATERIALIZATIONS.clear();
            return;
        }
        // Each tick allows at most 4 materialization attempts in total. The priority queue may
        // inspect 4 ids and use at most 2 attempts, which always leaves the sweep at least 2.
        int remaining = MATERIALIZATION_INSTANCE_BUDGET_PER_TICK;
        Set<UUID> visited = materializationTickState(world).visitedInstances;
        visited.clear();
        Iterator<UUID> priority = PRIORITY_MATERIALIZATIONS.iterator();
        int priorityInspected = 0;
        int priorityAttempts = 0;
        while (priority.hasNext() && remaining > 0
                && priorityInspected++ < 4) {
            UUID instanceId = priority.next();
            // Queued ids are consumed even when no attempt was made; they are not requeued here.
            priority.remove();
            // Recording queued ids in visited stops the sweep from trying the same instance twice
            // in one tick.
            visited.add(instanceId);
            VillageMissionInstance instance = data.getInstance(instanceId);
            if (!primePendingMaterialization(world, instance)) continue;
            remaining--;
            priorityAttempts++;
            data.func_76185_a();
            if (priorityAttempts >= 2) {
                break;
            }
        }
        int size = active.size();
        int start = Math.floorMod(materializationInstanceCursor, size);
        int inspected = 0;
        // The sweep inspects at most 16 instances per tick, whatever size the active list has.
        while (inspected < size && remaining > 0
                && inspected < MATERIALIZATION_INSTANCE_INSPECTION_BUDGET_PER_TICK) {
            VillageMissionInstance instance = active.get((start + inspected) % size);
            inspected++;
            if (instance == null
                    || !visited.add(instance.instanceId)) continue;
            if (primePendingMaterialization(world, instance)) {
                remaining--;
                data.func_76185_a();
            }
        }
        // The cursor moves past what was inspected. For example, size 10, start 8 and 5 inspected
        // give a next start of 3.
        materializationInstanceCursor = (start + Math.max(1, inspected)) % size;
    }

    /**
     * Returns true only when an attempt was actually made for the instance this tick. Each branch
     * therefore asks materializationAttemptedThisTick after the call instead of assuming that it
     * spawned something.
     */
    private static boolean primePendingMaterialization(
            ServerWorld world, VillageMissionInstance instance) {
        if (world == null || instance == null) {
            return false;
        }
        // Eligibility is paused, not dropped, for instances that are not active or that have no
        // online leader.
        if (instance.isTerminal()
                || instance.state != VillageMissionTypes.MissionState.ACTIVE) {
            pauseMaterializationEligibility(instance, world.func_82737_E());
            return false;
        }
        if (materializationAttemptedThisTick(world, instance)) return false;
        VillageMissionDefinition.Objective objective = instance.currentObjective();
        ServerPlayerEntity leader = onlineLeader(instance, world);
        if (objective == null || leader == null) {
            pauseMaterializationEligibility(instance, world.func_82737_E());
            return false;
        }
        long gameTime = world.func_82737_E();
        String selected = selectMaterializationActor(world, instance);
        // An empty selection means that no roster requirement applies, and the type-based branches
        // below decide.
        VillageMissionSpawnRoster.Requirement selectedRequirement = selected.isEmpty()
                ? null
                : VillageMissionSpawnRoster.find(instance.definition, objective, selected);
        if (selectedRequirement != null && selectedRequirement.kind
                == VillageMissionSpawnRoster.Kind.RETAINED_NPC) {
            reconcileRetainedObjectiveRoster(world, instance, objective, leader);
            return materializationAttemptedThisTick(world, instance);
        }
        if (selectedRequirement != null
                && objective.type == VillageMissionTypes.ObjectiveType.ESCORT
                && selectedRequirement.checkpointIndex >= 0) {
            checkpointEncounterCleared(world, instance, objective, leader,
                    selectedRequirement.checkpointIndex, true);
            return materializationAttemptedThisTick(world, instance);
        }
        // Direct combat waits for a participant near the last route point. An empty route has no
        // point, and then nearness always passes.
        if (objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
                || objective.type == VillageMissionTypes.ObjectiveType.DEFEND) {
            if (!directCombatNeedsMaterialization(instance, objective, gameTime)
                    || !participantNearMaterializationPoint(world, instance,
                    objective.route.isEmpty() ? null
                            : objective.route.get(objective.route.size() - 1),
                    objective.activationRadius)) {
                return false;
            }
            initializeObjective(world, instance, leader);
            return materializationAttemptedThisTick(world, instance);
        }
        if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
            String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
            VillageMissionInstance.MissionActorState savedEscort =
                    instance.actorState(actorKey);
            if (savedEscort != null && savedEscort.lifecycle
                    == VillageMissionInstance.ActorLifecycle.MISSING) {
                restoreActiveActors(world, instance, objective, leader);
                return materializationAttemptedThisTick(world, instance);
            }
            if (!actorReadyForMaterialization(instance, objective, actorKey,
                    gameTime) || objective.route.isEmpty()) {
                return false;
            }
            // The escort starts at the current route index, clamped to the last point.
            VillageMissionDefinition.Point start = objective.route.get(
                    Math.min(instance.routeIndex, objective.route.size() - 1));
            if (!participantNearMaterializationPoint(world, instance, start,
                    objective.activationRadius)) {
                return false;
            }
            initializeObjective(world, instance, leader);
            return materializationAttemptedThisTick(world, instance);
        }
        if (objective.route.isEmpty()) return false;
        int finalIndex = objective.route.size() - 1;
        // CAPTURE always triggers at the final point, while other types trigger at the current
        // checkpoint.
        int checkpoint = objective.type == VillageMissionTypes.ObjectiveType.CAPTURE
                ? finalIndex
                : Math.min(instance.routeIndex, finalIndex);
        VillageMissionDefinition.Point trigger = objective.route.get(checkpoint);
        // The final point of INTERACT and DELIVER uses activationRadius. Every other checkpoint
        // uses radius.
        double radius = (objective.type == VillageMissionTypes.ObjectiveType.INTERACT
                || objective.type == VillageMissionTypes.ObjectiveType.DELIVER)
                        && checkpoint == finalIndex
                ? objective.activationRadius : objective.radius;
        if (!participantNearMaterializationPoint(world, instance, trigger, radius)) {
            return false;
        }
        if (checkpointNeedsMaterialization(instance, objective, checkpoint, gameTime)) {
            checkpointEncounterCleared(world, instance, objective, leader, checkpoint, true);
            return materializationAttemptedThisTick(world, instance);
        }
        // The contact NPC is materialized only after the final checkpoint's encounter has no
        // attackers remaining.
        if ((objective.type == VillageMissionTypes.ObjectiveType.INTERACT
                || objective.type == VillageMissionTypes.ObjectiveType.DELIVER)
                && checkpoint == finalIndex
                && VillageMissionSpawnRoster.checkpointRemaining(instance, objective,
                checkpoint) == 0
                && interactionNpcNeedsMaterialization(instance, objective, gameTime)) {
            initializeObjective(world, instance, leader);
            return materializationAttemptedThisTick(world, instance);
        }
        return false;
    }

    private static boolean directCombatNeedsMaterialization(
            VillageMissionInstance instance,
            VillageMissionDefinition.Objective objective, long gameTime) {
        // Hostile actors beyond the difficulty spawn limit are skipped. Non-hostile actors are
        // never limited.
        int hostileLimit = VillageMissionDifficulty.spawnLimit(objective,
                instance.objectiveProgress);
        // When no actors are declared, hostile keys are generated as "<objective id>_hostile_1" up
        // to the limit.
        if (objective.actors.isEmpty()) {
            for (int index = 0; index < hostileLimit; index++) {
                if (actorReadyForMaterialization(instance, objective,
                        objective.id + "_hostile_" + (index + 1), gameTime)) {
                    return true;
                }
            }
            return false;
        }
        int hostileIndex = 0;
        for (VillageMissionDefinition.ActorSpec spec : objective.actors) {
            for (int index = 0; index < spec.count; index++) {
                boolean hostile = "hostile".equals(spec.role);
                if (hostile && hostileIndex++ >= hostileLimit) continue;
                // A spec with count 1 uses its key unchanged. Larger counts append _1, _2 and so
                // on.
                String actorKey = spec.count == 1 ? spec.key
                        : spec.key + "_" + (index + 1);
                if (actorReadyForMaterialization(instance, objective,
                        actorKey, gameTime)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean checkpointNeedsMaterialization(
            VillageMissionInstance instance,
            VillageMissionDefinition.Objective objective,
            int checkpointIndex, long gameTime) {
        if (!VillageMissionEncounterProfile.hasCheckpointEncounter(
                objective, checkpointIndex)) return false;
        int count = VillageMissionEncounterProfile.attackerCount(
                instance.definition.rank, objective.type);
        for (int attacker = 0; attacker < count; attacker++) {
            String actorKey = VillageMissionEncounterProfile.actorKey(
                    objective, checkpointIndex, attacker);
            if (actorReadyForMaterialization(instance, objective,
                    actorKey, gameTime)) return true;
        }
        return false;
    }

    private static boolean interactionNpcNeedsMaterialization(
            VillageMissionInstance instance,
            VillageMissionDefinition.Objective objective, long gameTime) {
        return resolvedInteractionAction(objective) == VillageMissionTypes.InteractionAction.CONTACT
                && actorReadyForMaterialization(instance, objective,
                interactionActorKey(objective), gameTime);
    }

    private static boolean actorReadyForMaterialization(
            VillageMissionInstance instance,
            VillageMissionDefinition.Objective objective,
            String actorKey, long gameTime) {
        // A killed actor is never materialized again for the same objective.
        if (instance == null || objective == null || actorKey == null
                || actorKey.isEmpty()
                || instance.isActorKilled(objective.id, actorKey)) return false;
        VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
        return state == null
                || VillageMissionMaterialization.canAttempt(state, false, gameTime);
    }

    private static boolean participantNearMaterializationPoint(
            ServerWorld world, VillageMissionInstance instance,
            VillageMissionDefinition.Point point, double radius) {
        // A null point places no positional requirement.
        if (point == null) return true;
        if (!sameDimension(world, point)) return false;
        // The radius is at least 1, and the vertical tolerance is 4 blocks more than that. For
        // example, radius 0.5 gives a horizontal limit of 1 and a vertical limit of 5.
        double effectiveRadius = Math.max(1.0D, radius);
        double radiusSq = effectiveRadius * effectiveRadius;
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE) continue;
            ServerPlayerEntity player = world.func_73046_m()
                    .func_184103_al().func_177451_a(participant.playerId);
            if (player == null
                    || player.field_70170_p != world
                    || player.field_70128_L
                    || !player.func_70089_S()
                    || player.func_175149_v()) continue;
            // Horizontal distance is measured to the block centre, offset 0.5 on x and z.
            if (horizontalDistanceSq(player.func_226277_ct_(),
                    player.func_226281_cx_(), point.x + 0.5D, point.z + 0.5D) > radiusSq
                    || Math.abs(player.func_226278_cu_() - point.y)
                    > effectiveRadius + MATERIALIZATION_PREFLIGHT_VERTICAL_SLACK) continue;
            return true;
        }
        return false;
    }

	/**
	 * Picks at most one actor per instance per tick and caches it, so observeEligibility runs over
	 * the roster only once per tick. An empty result is not cached, so the roster is scanned again
	 * on every call that tick.
	 */
	private static String selectMaterializationActor(ServerWorld world, VillageMissionInstance instance) {
		MaterializationTickState tick = materializationTickState(world);
		String selected = tick.selectedActors.get(instance.instanceId);
		if (selected != null) return selected;
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective == null) return "";
		List<VillageMissionSpawnRoster.Requirement> roster = VillageMissionSpawnRoster.potentialRequirements(instance.definition, objective);
		Set<String> eligible = new HashSet<>();
		int hostileOrdinal = 0, hostileLimit = VillageMissionDifficulty.spawnLimit(objective, instance.objectiveProgress);
		boolean direct = objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE || objective.type == VillageMissionTypes.ObjectiveType.DEFEND;
		long now = world.func_82737_E();
		int checkpoint = activeCheckpointIndex(instance, objective);
		for (VillageMissionSpawnRoster.Requirement requirement : roster) {
			// Objective props start inactive. Direct objectives place actors at the last route
			// point; others use the active checkpoint.
			boolean active = requirement.kind != VillageMissionSpawnRoster.Kind.OBJECTIVE_PROP; int pointIndex = direct ? objective.route.size() - 1 : checkpoint; double radius = objective.activationRadius;
			// Compound assignment always evaluates its right side, so every unassigned hostile
			// takes an ordinal. With a limit of 3, the fourth and later such hostiles in roster
			// order stay inactive.
			if (direct && requirement.kind == VillageMissionSpawnRoster.Kind.HOSTILE_NPC && requirement.checkpointIndex < 0) active &= hostileOrdinal++ < hostileLimit;
			if (requirement.checkpointIndex >= 0) {
				active &= requirement.checkpointIndex == checkpoint; pointIndex = requirement.checkpointIndex;
				// Escort checkpoint actors use a radius of at least 18.0; other checkpoint actors
				// use the objective radius.
				radius = objective.type == VillageMissionTypes.ObjectiveType.ESCORT ? Math.max(18.0D, radius) : objective.radius;
				if ((objective.type == VillageMissionTypes.ObjectiveType.INTERACT || objective.type == VillageMissionTypes.ObjectiveType.DELIVER) && pointIndex == objective.route.size() - 1) radius = objective.activationRadius;
				if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) active &= instance.actorState(requirement.key) != null;
			}
			// A contact NPC appears only at the final route point, once that is the active
			// checkpoint and nothing there is left to do.
			if (requirement.kind == VillageMissionSpawnRoster.Kind.CONTACT_NPC) { pointIndex = objective.route.size() - 1; active &= checkpoint == pointIndex && VillageMissionSpawnRoster.checkpointRemaining(instance, objective, pointIndex) == 0; }
			// An index outside the route, such as -1 on an empty route, gives no point, so the
			// actor cannot be nearby and stays inactive.
			VillageMissionDefinition.Point point = pointIndex >= 0 && pointIndex < objective.route.size() ? objective.route.get(pointIndex) : null;
			boolean nearby = point != null && participantNearMaterializationPoint(world, instance, point, radius);
			VillageMissionInstance.MissionActorState prior = instance.actorState(requirement.key);
			// A non-hostile escort that has materialized before stays eligible while a guide or
			// the leader is online, even with nobody near the point.
			if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT && requirement.kind == VillageMissionSpawnRoster.Kind.ESCORT_NPC
					&& previouslyMaterializedEscort(prior) && !"hostile".equals(prior.role)) {
				nearby |= activeEscortParticipant(world, instance, prior.escortGuideId) != null || onlineLeader(instance, world) != null;
			}
			active &= nearby; active &= !instance.isActorKilled(objective.id, requirement.key);
			VillageMissionInstance.MissionActorState state = instance.actorState(requirement.key);
			// State is created only for active actors; an inactive actor with no state passes null
			// to observeEligibility.
			if (active && state == null) state = instance.actorState(requirement.key, objective.id, requirement.templateId, requirement.role);
			VillageMissionMaterialization.observeEligibility(state, active, now);
			if (active && VillageMissionMaterialization.canAttempt(state, false, now)) eligible.add(requirement.key);
		}
		// Scheduling starts from the instance cursor, so eligible actors take turns instead of the
		// first one always winning.
		VillageMissionSpawnRoster.Requirement next = VillageMissionSpawnScheduling.next(roster, instance.materializationCursor, candidate -> eligible.contains(candidate.key));
		selected = next == null ? "" : next.key;
		if (!selected.isEmpty()) tick.selectedActors.put(instance.instanceId, selected);
		return selected;
	}
	/**
	 * Succeeds only for the actor selected this tick, at most once per instance per tick and for
	 * at most four instances per world tick. The cursor moves past the claimed actor.
	 */
	private static boolean claimMaterializationAttempt(ServerWorld world, VillageMissionInstance instance, String actorKey) {
		if (world == null || instance == null) return false;
		if (!actorKey.equals(selectMaterializationActor(world, instance))) return false;
		// At most four instances may attempt a materialization per world tick.
		if (materializationTickState(world).attemptedInstances.size() >= MATERIALIZATION_INSTANCE_BUDGET_PER_TICK) return false;
		if (!materializationTickState(world).attemptedInstances.add(instance.instanceId)) return false;
		instance.materializationCursor = VillageMissionSpawnScheduling.after(
				VillageMissionSpawnRoster.potentialRequirements(instance.definition, instance.currentObjective()), actorKey);
		return true;
	}
	private static boolean materializationAttemptedThisTick(ServerWorld world, VillageMissionInstance instance) {
		return world != null && instance != null && materializationTickState(world).attemptedInstances.contains(instance.instanceId);
	}
	/**
	 * Any change in game time clears all per-tick sets. Each call also refreshes this world's
	 * place in the access-ordered cache.
	 */
	private static MaterializationTickState materializationTickState(ServerWorld world) {
		MaterializationTickState state = MATERIALIZATION_TICK_STATES.get(world);
		if (state == null) {
			state = new MaterializationTickState();
			MATERIALIZATION_TICK_STATES.put(world, state);
		}
		long gameTime = world.func_82737_E();
		if (state.gameTime != gameTime) {
			state.gameTime = gameTime;
			state.attemptedInstances.clear();
			state.visitedInstances.clear();
			state.selectedActors.clear();
		}
		return state;
	}
	/**
	 * MEMBERSHIP is not cleared here.
	 */
	static void clearRuntimePerformanceCaches() {
		PRIORITY_MATERIALIZATIONS.clear();
		MATERIALIZATION_TICK_STATES.clear();
		materializationInstanceCursor = 0;
	}

	public static void onNpcKilled(ServerPlayerEntity killer, ShinobiNpcEntity.CustomEntity npc, DamageSource source) {
		if (npc == null || npc.getMissionInstanceId().isEmpty() || !(npc.field_70170_p instanceof ServerWorld)) return;
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) npc.field_70170_p);
		UUID instanceId;
		try {
			instanceId = UUID.fromString(npc.getMissionInstanceId());
		} catch (IllegalArgumentException exception) {
			return;
		}
		VillageMissionInstance instance = data.getInstance(instanceId);
		if (instance == null || instance.isTerminal()) return;
		VillageMissionDefinition.Objective objective = instance.currentObjective(); String actorKey = npc.getMissionRole();
		if (actorKey.isEmpty() || objective == null || !actorExpectedByObjective(instance, objective, actorKey)) return;
		if (!objective.id.equals(npc.getMissionObjectiveId())) return;
		VillageMissionSpawnRoster.Requirement objectiveRequirement = VillageMissionSpawnRoster.find(instance.definition, objective, actorKey);
		VillageMissionInstance.MissionActorState actorState = instance.actorState(actorKey, npc.getMissionObjectiveId(), npc.getTemplateId(), npc.getEncounterTeamId());
		// An NPC left over from an earlier materialization of this actor is ignored, so its death
		// cannot change the current actor's state.
		if (!materializationGenerationMatches(npc, actorState)) return;
		// While loaded-placement validation is pending, the death is treated as a missing actor,
		// not a kill, and the saved data is marked dirty before returning.
		if (isLoadedPlacementValidationPending(npc)) {
			instance.actors.remove(npc.func_110124_au());
			VillageMissionMaterialization.markMissing(actorState, ((ServerWorld) npc.field_70170_p).func_82737_E());
			data.func_76185_a();
			return;
		}
		// Recoverable deaths remove the actor, cancel interactions and deactivate the objective so
		// the actor can materialize again; no death is recorded.
		if (recoversAfterActorDeath(objective, objectiveRequirement, actorKey, npc.getEncounterTeamId())) {
			instance.actors.remove(npc.func_110124_au()); VillageMissionInteractionService.cancelInstance(instance.instanceId);
			VillageMissionMaterialization.markMissing(actorState, ((ServerWorld) npc.field_70170_p).func_82737_E()); instance.objectiveActivated = false; data.func_76185_a(); return;
		}
		boolean firstDeath = VillageMissionMaterialization.recordDeath(instance, actorState, actorKey, npc.func_110124_au());
		// recordDeath reports only the first death of an actor, so a repeated kill event never
		// counts progress twice or fails the mission twice.
		if (!firstDeath) return;
		data.func_76185_a();
		if (failsMissionOnActorDeath(objective, objectiveRequirement, actorKey, npc.getEncounterTeamId())) {
			instance.protectedActorKilled = true; resolve(instance, data, npc.func_184102_h(), VillageMissionTypes.Outcome.FAILURE); return;
		}
		if (countsTowardDirectCombatProgress(objective, objectiveRequirement, npc.getEncounterTeamId())) {
			instance.objectiveProgress++; VillageMissionInstance.Participant participant = killer == null ? null : instance.participants.get(killer.func_110124_au()); if (participant != null) participant.meaningfulActions++;
			// When the killer is not a participant, the online leader stands in, so advancing can
			// still happen without a participant kill.
			ServerPlayerEntity leader = participant == null ? onlineLeader(instance, (ServerWorld) npc.field_70170_p) : killer;
			// Advancing needs the target reached, a leader present and the non-hostile combat
			// actors settled; otherwise the progress is only synced.
			if (instance.objectiveProgress >= objective.target && leader != null && VillageMissionSpawnRoster.nonHostileCombatRequirementsSettled(instance, objective)) advance((ServerWorld) npc.field_70170_p, data, instance, leader);
			sync(instance, npc.func_184102_h());
		}
	}

	public static void onPlayerDeath(ServerPlayerEntity player) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) return;
		VillageMissionInteractionService.cancelPlayer(player);
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
		VillageMissionInstance instance = data.getActive(player.func_110124_au()); if (instance == null || instance.isTerminal()) return;
		// Only competitive or PVP missions eliminate a dying player. One remaining village wins;
		// if every participant is eliminated, the result is a draw.
		if (instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE || instance.definition.category == VillageMissionTypes.MissionCategory.PVP) {
			VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au()); if (participant != null) participant.state = VillageMissionTypes.ParticipantState.ELIMINATED;
			// Read by onRespawn. An empty value, written when the player is not a participant,
			// causes no teleport.
			player.getPersistentData().func_74778_a("village_mission_pending_return_village", participant == null ? "" : participant.village);
			removeMissionSquad(player);
			refreshVisibility(instance, player.func_184102_h()); Set<String> remaining = remainingVillages(instance);
			if (remaining.size() == 1) { instance.winnerVillage = remaining.iterator().next(); resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.SUCCESS); }
			else if (allEliminated(instance)) resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.DRAW);
			else data.func_76185_a();
		}
		reconcileCarriedScrollVisual(player, false);
	}

	public static void onLogout(ServerPlayerEntity player) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) return;
		VillageMissionInteractionService.cancelPlayer(player, false);
		FishingMissionRewardService.onPlayerLogout(player);
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
		for (VillageMissionInstance instance : data.getActives(player.func_110124_au())) {
			if (instance == null || instance.isTerminal()) continue;
			VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
			// Wall-clock time is stored; the instance state itself is left unchanged here.
			if (participant != null) { participant.state = VillageMissionTypes.ParticipantState.DISCONNECTED; participant.disconnectedAtMillis = System.currentTimeMillis(); }
		}
		data.func_76185_a();
		reconcileCarriedScrollVisual(player, false);
	}

	public static void onLogin(ServerPlayerEntity player) {
		VillageMissionInteractionService.cancelPlayer(player, false);
		migrateLegacy(player);
		// The cached membership is dropped so the lookup below rebuilds it.
		MEMBERSHIP.remove(player.func_110124_au());
		Membership currentMembership = membership(player, true);
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
		FishingMissionRewardService.onPlayerLogin(player, data);
		for (VillageMissionInstance instance : data.getActives(player.func_110124_au())) {
			if (instance == null || instance.isTerminal()) continue;
			VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
			if (participant != null && participant.state == VillageMissionTypes.ParticipantState.DISCONNECTED) { participant.state = VillageMissionTypes.ParticipantState.ACTIVE; participant.disconnectedAtMillis = 0L; }
			// Recovering missions resume on login, except live events and competitive missions.
			if (instance.state == VillageMissionTypes.MissionState.RECOVERING && !instance.definition.liveEvent && instance.definition.scope != VillageMissionTypes.MissionScope.COMPETITIVE) instance.state = VillageMissionTypes.MissionState.ACTIVE;
		}
		reconcileTerminalProcurementSettlements(player, data);
		reconcileProcurementTurnIn(player, data, true);
		VillageMissionInstance normal = data.getNormalActive(player.func_110124_au());
		// A turn-in objective whose item requirements no longer resolve is cancelled at login.
		if (normal != null && !normal.isTerminal() && normal.currentObjective() != null && normal.currentObjective().type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
				&& !requirementsResolve(normal.currentObjective())) cancelInvalidProcurement(normal, data, player.func_184102_h());
		reconcileNormalMissionVillage(player, data, currentMembership);
		data.func_76185_a();
		reconcileCarriedScrollVisual(player, true);
	}

	/**
	 * Copies at most four debited turn-in markers that name an instance. When saved data is
	 * available, a marker is kept only if it matches an active prepared turn-in or a committed
	 * terminal turn-in. Without saved data, every such marker up to the limit is kept.
	 */
	public static void copyProcurementPersistence(ServerPlayerEntity original, ServerPlayerEntity replacement) {
		if (original == null || replacement == null) return;
		CompoundNBT source = original.getPersistentData(); CompoundNBT target = replacement.getPersistentData();
		if (source.func_150297_b("village_mission_turn_in_debits", 10)) {
			CompoundNBT unsettled = new CompoundNBT(); CompoundNBT markers = source.func_74775_l("village_mission_turn_in_debits");
			VillageMissionSavedData data = original.field_70170_p instanceof ServerWorld
					? VillageMissionSavedData.get((ServerWorld) original.field_70170_p) : null;
			for (String receipt : markers.func_150296_c()) {
				if (unsettled.func_150296_c().size() >= 4 || !markers.func_150297_b(receipt, 10)) continue;
				CompoundNBT marker = markers.func_74775_l(receipt);
				if (!"DEBITED".equals(marker.func_74779_i("State")) || !marker.func_186855_b("Instance")) continue;
				VillageMissionInstance instance = data == null ? null : data.getInstance(marker.func_186857_a("Instance"));
				boolean activePrepared = instance != null && !instance.isTerminal() && instance.hasPreparedTurnIn()
						&& receipt.equals(instance.getTurnInReceipt());
				boolean terminalCommitted = data != null && instance != null
						&& receipt.equals(instance.getTurnInReceipt())
						&& data.hasCommittedTerminalTurnIn(instance, original.func_110124_au());
				if (data != null && !activePrepared && !terminalCommitted) continue;
				unsettled.func_218657_a(receipt, marker.func_74737_b());
			}
			if (!unsettled.isEmpty()) target.func_218657_a("village_mission_turn_in_debits", unsettled);
		}
		if (source.func_74764_b("village_mission_turn_in_last_request")) target.func_74772_a("village_mission_turn_in_last_request", source.func_74763_f("village_mission_turn_in_last_request"));
		if (source.func_74764_b("village_mission_turn_in_last_request_tick")) target.func_74772_a("village_mission_turn_in_last_request_tick", source.func_74763_f("village_mission_turn_in_last_request_tick"));
		if (source.func_150297_b("village_mission_reward_receipts", 10)) target.func_218657_a("village_mission_reward_receipts", source.func_74775_l("village_mission_reward_receipts").func_74737_b());
	}

	public static void onRespawn(ServerPlayerEntity player) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) return;
		VillageMissionInteractionService.cancelPlayer(player);
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
		reconcileTerminalProcurementSettlements(player, data);
		reconcileCarriedScrollVisual(player, true);
		String pendingVillage = player.getPersistentData().func_74779_i("village_mission_pending_return_village");
		// The pending village is removed before teleporting, so the return happens once and skips
		// the eliminated-participant teleport below.
		if (!pendingVillage.isEmpty()) { player.getPersistentData().func_82580_o("village_mission_pending_return_village"); VillageWarpRegistry.teleportExact(player, pendingVillage); return; }
		VillageMissionInstance instance = data.getActive(player.func_110124_au()); if (instance == null) return;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		if (participant != null && participant.state == VillageMissionTypes.ParticipantState.ELIMINATED) VillageWarpRegistry.teleportExact(player, participant.village);
	}

	/**
	 * At most two events may be open (REGISTRATION or ACTIVE), but an event that already exists
	 * can be rescheduled at the cap. A past start time becomes now. Rescheduling resets its
	 * registrations to an empty list.
	 */
	public static boolean scheduleEvent(ServerWorld world, String definitionId, long startMillis) {
		VillageMissionDefinition definition = VillageMissionContent.get(definitionId);
		if (definition == null || !definition.enabled || !definition.liveEvent) return false;
		VillageMissionSavedData data = VillageMissionSavedData.get(world); int open = 0;
		for (String id : data.eventsSnapshot().func_150296_c()) { String state = data.eventsSnapshot().func_74775_l(id).func_74779_i("State"); if ("REGISTRATION".equals(state) || "ACTIVE".equals(state)) open++; }
		if (open >= 2 && !data.eventsSnapshot().func_150297_b(definitionId, 10)) return false;
		CompoundNBT event = new CompoundNBT(); event.func_74778_a("Definition", definitionId); event.func_74778_a("State", "REGISTRATION"); event.func_74772_a("Start", Math.max(System.currentTimeMillis(), startMillis)); event.func_218657_a("Registrations", new ListNBT());
		data.putEvent(definitionId, event); return true;
	}

	public static boolean cancelEvent(ServerWorld world, String definitionId) {
		VillageMissionSavedData data = VillageMissionSavedData.get(world); if (!data.eventsSnapshot().func_150297_b(definitionId, 10)) return false;
		data.removeEvent(definitionId);
		return true;
	}

	public static boolean registerEvent(ServerPlayerEntity player, String definitionId) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) return false;
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p); CompoundNBT event = data.event(definitionId);
		if (!"REGISTRATION".equals(event.func_74779_i("State"))) return message(player, "That live event is not accepting registrations.");
		Membership membership = membership(player, true); if (membership.village == null) return message(player, "A village assignment is required for live events.");
		ListNBT registrations = event.func_150295_c("Registrations", 10);
		// A player who is already registered gets true with no message and no new entry.
		for (int i = 0; i < registrations.size(); i++) if (registrations.func_150305_b(i).func_186855_b("Player") && player.func_110124_au().equals(registrations.func_150305_b(i).func_186857_a("Player"))) return true;
		// Registration is capped at 64 entries per event.
		if (registrations.size() >= 64) return message(player, "That live event has reached its participant cap.");
		CompoundNBT entry = new CompoundNBT(); entry.func_186854_a("Player", player.func_110124_au()); entry.func_74778_a("Name", player.func_146103_bH().getName()); entry.func_74778_a("Village", membership.village.name());
		registrations.add(entry); event.func_218657_a("Registrations", registrations); data.putEvent(definitionId, event);
		player.func_146105_b(new StringTextComponent("Registered for live event: " + definitionId), false); return true;
	}

	/**
	 * The start time is set to now, then events are ticked at once so the start is processed
	 * immediately.
	 */
	public static boolean startEventNow(ServerWorld world, String definitionId) { VillageMissionSavedData data = VillageMissionSavedData.get(world); CompoundNBT event = data.event(definitionId); if (event.isEmpty()) return false; event.func_74772_a("Start", System.currentTimeMillis()); data.putEvent(definitionId, event); tickEvents(world, data, System.currentTimeMillis()); return true; }

	public static void refreshMembership(ServerPlayerEntity player) {
		if (player == null) return;
		// The cache entry is removed even when the player is not in a server world, where no new
		// membership is computed.
		MEMBERSHIP.remove(player.func_110124_au());
		if (!(player.field_70170_p instanceof ServerWorld)) return;
		Membership currentMembership = membership(player, true);
		reconcileNormalMissionVillage(player, VillageMissionSavedData.get((ServerWorld) player.field_70170_p), currentMembership);
	}

	/** Only hostile NPC defeats in eliminate or defend objectives count toward direct combat progress. */
	static boolean countsTowardDirectCombatProgress(VillageMissionDefinition.Objective objective,
			VillageMissionSpawnRoster.Requirement requirement, String team) {
		// All four conditions must hold, and the team must be exactly "hostile"; a null team never
		// counts.
		return objective != null && requirement != null &&
				(objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
						|| objective.type == VillageMissionTypes.ObjectiveType.DEFEND) &&
				requirement.kind == VillageMissionSpawnRoster.Kind.HOSTILE_NPC &&
				"hostile".equals(team);
	}

	/** Contact NPCs recover after death unless their death fails the mission. */
	static boolean recoversAfterActorDeath(VillageMissionDefinition.Objective objective,
			VillageMissionSpawnRoster.Requirement requirement, String actorKey, String team) {
		return requirement != null && requirement.kind == VillageMissionSpawnRoster.Kind.CONTACT_NPC &&
				!failsMissionOnActorDeath(objective, requirement, actorKey, team);
	}

	/** Centralized policy for mission-relevant actor deaths. */
	static boolean failsMissionOnActorDeath(VillageMissionDefinition.Objective objective,
			VillageMissionSpawnRoster.Requirement requirement, String actorKey, String team) {
		// A null objective or a missing actor key never fails the mission, so callers without an
		// actor identity cannot trigger a failure.
		if(objective == null || actorKey == null || actorKey.isEmpty()) return false;
		// An escort objective with an empty actor key means the actor "escort", the same fallback
		// rallyEscort uses. A civilian death fails the mission whatever the objective type.
		return isProtectedActor(objective, actorKey) ||
				(objective.type == VillageMissionTypes.ObjectiveType.ESCORT &&
						actorKey.equals(objective.actorKey.isEmpty() ? "escort" : objective.actorKey)) ||
				"civilian".equals(team);
	}

	/** Returns true when the supplied entity is the village mission coordinator NPC. */
	public static boolean isMissionCoordinator(net.minecraft.entity.Entity entity) {
		return entity instanceof ShinobiNpcEntity.CustomEntity &&
				"village_mission_coordinator".equals(((ShinobiNpcEntity.CustomEntity) entity).getEncounterType());
	}

	/**
	 * Two entities outside any mission are not the same instance; canInteract treats that same
	 * case the other way.
	 */
	public static boolean sameActiveInstance(net.minecraft.entity.Entity first, net.minecraft.entity.Entity second) {
		UUID firstId = instanceId(first);
		UUID secondId = instanceId(second);
		return firstId != null && firstId.equals(secondId);
	}

	/**
	 * Resolution order: interactable identity first, then the NPC's stored id, then a squad NPC's
	 * owner, then a player's own active mission. Terminal instances resolve to null.
	 */
	public static UUID instanceId(net.minecraft.entity.Entity entity) {
		UUID interactionInstance = VillageMissionInteractables.instanceId(entity);
		if(interactionInstance != null) return interactionInstance;
		if(entity instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
			// Clan mission actors never belong to a village mission instance, even with a stored
			// id.
			if(ClanMissionSystem.isClanMissionActor(npc)) return null;
			String id = npc.getMissionInstanceId();
			// A stored id wins over the squad owner lookup. A malformed id yields null instead of
			// throwing.
			if(!id.isEmpty()) {
				try {
					return UUID.fromString(id);
				} catch(IllegalArgumentException ignored) {
					return null;
				}
			}
			if(ShinobiSquadSystem.isSquadNpc(npc) && npc.getOwnerUUID() != null &&
					entity.field_70170_p instanceof ServerWorld) {
				VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) entity.field_70170_p)
						.getActive(npc.getOwnerUUID());
				return instance != null && !instance.isTerminal() ? instance.instanceId : null;
			}
			return null;
		}
		if(entity instanceof ServerPlayerEntity && entity.field_70170_p instanceof ServerWorld) {
			VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) entity.field_70170_p)
					.getActive(entity.func_110124_au());
			return instance != null && !instance.isTerminal() ? instance.instanceId : null;
		}
		return null;
	}

	public static boolean canInteract(net.minecraft.entity.Entity actor, net.minecraft.entity.Entity target) {
		UUID actorId = instanceId(actor);
		UUID targetId = instanceId(target);
		// Two entities outside every mission may interact; if only one of them is in a mission,
		// they may not.
		if(actorId == null && targetId == null) return true;
		return actorId != null && actorId.equals(targetId);
	}

	/**
	 * Returns whether one viewer may receive tracker updates for another entity.
	 */
	public static boolean canTrack(ServerPlayerEntity viewer, net.minecraft.entity.Entity tracked) {
		// Missing arguments or a viewer not in a ServerWorld leave tracking unrestricted.
		if(viewer == null || tracked == null || !(viewer.field_70170_p instanceof ServerWorld)) return true;
		UUID trackedId = instanceId(tracked);
		// Objective props without a mission instance are never shown.
		if(tracked instanceof VillageMissionObjectivePropEntity && trackedId == null) return false;
		if(trackedId == null) return true;
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) viewer.field_70170_p);
		VillageMissionInstance instance = data.getInstance(trackedId);
		boolean missionOwnedActor = tracked instanceof VillageMissionObjectivePropEntity ||
				tracked instanceof ShinobiNpcEntity.CustomEntity;
		// Mission-owned actors are visible only to active participants of their own live instance.
		if(missionOwnedActor) {
			// Actors of an unknown or finished instance are hidden from everyone, participants
			// included.
			if(instance == null || instance.isTerminal()) return false;
			VillageMissionInstance viewerInstance = data.getActive(viewer.func_110124_au());
			if(viewerInstance == null || !trackedId.equals(viewerInstance.instanceId)) return false;
			VillageMissionInstance.Participant viewerState = viewerInstance.participants.get(viewer.func_110124_au());
			return viewerState != null && viewerState.state == VillageMissionTypes.ParticipantState.ACTIVE;
		}
		// Other instance-bound entities stay visible to all unless the mission is competitive or
		// PvP; either one turns on isolation.
		if(instance == null || instance.isTerminal() ||
				(instance.definition.scope != VillageMissionTypes.MissionScope.COMPETITIVE &&
						instance.definition.category != VillageMissionTypes.MissionCategory.PVP)) return true;

		VillageMissionInstance viewerInstance = data.getActive(viewer.func_110124_au());
		// In a competitive or PvP mission, viewers outside that exact instance, or not ACTIVE in
		// it, see none of its entities.
		if(viewerInstance == null || !trackedId.equals(viewerInstance.instanceId)) return false;
		VillageMissionInstance.Participant viewerState = viewerInstance.participants.get(viewer.func_110124_au());
		if(viewerState == null || viewerState.state != VillageMissionTypes.ParticipantState.ACTIVE) return false;

		// A tracked player must also still be ACTIVE in the instance, so participants in any other
		// state vanish from their rivals' view.
		if(tracked instanceof ServerPlayerEntity) {
			VillageMissionInstance.Participant trackedState = instance.participants.get(tracked.func_110124_au());
			return trackedState != null && trackedState.state == VillageMissionTypes.ParticipantState.ACTIVE;
		}
		return true;
	}

	/** Returns true when the entity is a player in a live competitive or PvP mission. */
	public static boolean isCompetitiveParticipant(net.minecraft.entity.Entity entity) {
		if(!(entity instanceof ServerPlayerEntity) || !(entity.field_70170_p instanceof ServerWorld)) return false;
		VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) entity.field_70170_p)
				.getActive(entity.func_110124_au());
		return instance != null && !instance.isTerminal() &&
				(instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE ||
						instance.definition.category == VillageMissionTypes.MissionCategory.PVP);
	}

	/** Updates the player's carried-scroll visual from their active mission instance. */
	public static void reconcileCarriedScrollVisual(ServerPlayerEntity player, boolean forceSync) {
		if(player == null || !(player.field_70170_p instanceof ServerWorld)) return;
		VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) player.field_70170_p)
				.getActive(player.func_110124_au());
		VillageMissionCarriedScrollVisual.set(player, isCarryingScroll(instance, player.func_110124_au()), forceSync);
	}

	/** Sends the target player's carried-scroll state to one viewer. */
	public static void syncCarriedScrollVisualTo(ServerPlayerEntity viewer, net.minecraft.entity.Entity target) {
		if(viewer == null || !(target instanceof ServerPlayerEntity) ||
				!(target.field_70170_p instanceof ServerWorld)) return;
		ServerPlayerEntity carrier = (ServerPlayerEntity) target;
		VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) carrier.field_70170_p)
				.getActive(carrier.func_110124_au());
		boolean active = isCarryingScroll(instance, carrier.func_110124_au());
		// The carrier's own state is updated without a forced sync before the packet goes out, so
		// the viewer and the carrier agree.
		VillageMissionCarriedScrollVisual.set(carrier, active, false);
		VillageMissionCarriedScrollVisual.sendTo(viewer, carrier, active);
	}

	/** The scroll is shown only for an active participant while the current objective displays it. */
	private static boolean isCarryingScroll(VillageMissionInstance instance, UUID playerId) {
		// False on a terminal instance or when the current objective does not display the scroll,
		// whatever the participant's state.
		if(instance == null || instance.isTerminal() || playerId == null ||
				!VillageMissionCarriedScrollVisual.shouldDisplayFor(instance.currentObjective())) return false;
		VillageMissionInstance.Participant participant = instance.participants.get(playerId);
		return participant != null && participant.state == VillageMissionTypes.ParticipantState.ACTIVE;
	}

	/** Reconciles the carried-scroll visual for every online participant of the instance. */
	private static void syncCarriedScrollVisual(VillageMissionInstance instance, MinecraftServer server) {
		if(instance == null || server == null) return;
		// Offline participants are skipped.
		for(UUID playerId : instance.participants.keySet()) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
			if(player != null) reconcileCarriedScrollVisual(player, false);
		}
	}

	public static boolean canDamage(net.minecraft.entity.Entity attacker, net.minecraft.entity.Entity target) {
		// Facility defense permissions take precedence over village mission isolation.
		Boolean stormsteelPermission = FacilityDefenseActorControl.damagePermission(attacker, target);
		if(stormsteelPermission != null) return stormsteelPermission;
		// Managed world bosses may bypass mission isolation.
		if(ManagedWorldBossActorPolicy.bypassesVillageMissionIsolation(attacker, target)) return true;
		UUID attackerId = instanceId(attacker);
		UUID targetId = instanceId(target);
		return VillageMissionCombatPolicy.canDamage(missionCombatant(attacker, attackerId),
				missionCombatant(target, targetId));
	}

	/** The target must be alive, not untargetable, and damageable by the attacker. */
	public static boolean canTarget(net.minecraft.entity.Entity attacker,
			net.minecraft.entity.Entity target) {
		// Null or dead targets are rejected before any policy lookup.
		if(attacker == null || target == null || !target.func_70089_S()) return false;
		if(target instanceof LivingEntity &&
				TsuchigumoExplosionProtectionSystem.isUntargetable((LivingEntity) target)) return false;
		return canDamage(attacker, target);
	}

	public static void recordDamage(ServerPlayerEntity player, LivingEntity target, float amount, double creditFactor) {
		// Zero or negative damage records nothing.
		if(player == null || !(player.field_70170_p instanceof ServerWorld) || amount <= 0f) return;
		// Bosses that suppress generic NPC rewards give no mission credit either.
		if(target instanceof ShinobiNpcEntity.CustomEntity &&
				ManagedWorldBossActorPolicy.suppressesGenericNpcRewards((ShinobiNpcEntity.CustomEntity) target)) return;
		VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) player.field_70170_p)
				.getActive(player.func_110124_au());
		if(instance == null || instance.isTerminal() || !VillageMissionCombatPolicy.countsAsMissionContribution(
				missionCombatant(player, instance.instanceId), missionCombatant(target, instanceId(target)))) return;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		if(participant != null) {
			// The credit factor is clamped to [0, 1]. For example, 8 damage at factor 1.5 credits
			// 8, and at 0.25 credits 2.
			participant.damage += amount * Math.max(0.0, Math.min(1.0, creditFactor));
			// Once the weighted damage reaches 10, the participant has at least one meaningful
			// action. Damage alone never raises the count above 1.
			if(participant.damage >= 10.0) {
				participant.meaningfulActions = Math.max(1, participant.meaningfulActions);
			}
			// Marks the saved data dirty so the credit persists; only done when the player is a
			// participant.
			VillageMissionSavedData.get((ServerWorld) player.field_70170_p).func_76185_a();
		}
	}

	/**
	 * Rebinds a mission escort so that it follows the rallying player.
	 *
	 * The player must currently belong to the escort's exact active mission instance.
	 */
	public static boolean rallyEscort(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity escort) {
		if(player == null || escort == null || !(player.field_70170_p instanceof ServerWorld) ||
				player.field_70170_p != escort.field_70170_p || !escort.func_70089_S() ||
				!escort.isVillageMissionEscortControlled()) return false;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getActive(player.func_110124_au());
		UUID escortInstanceId = instanceId(escort);
		if(instance == null || instance.isTerminal() || escortInstanceId == null ||
				!instance.instanceId.equals(escortInstanceId)) return false;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		String actorKey = objective == null || objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
		if(participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE ||
				objective == null || objective.type != VillageMissionTypes.ObjectiveType.ESCORT ||
				!actorKey.equals(escort.getMissionRole())) return false;
		VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
		// A stale or re-materialized escort is refused through the lifecycle,
		// placement-validation, objective-id and generation checks.
		if(state == null || state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE ||
				isLoadedPlacementValidationPending(escort) ||
				!objective.id.equals(escort.getMissionObjectiveId()) ||
				!materializationGenerationMatches(escort, state)) return false;
		// The escort is reconfigured, halted and cleared of recovery before the new guide is
		// bound.
		configureMissionEscort(instance, objective, escort);
		stopEscortMovement(escort, true);
		clearEscortRecovery(escort);
		bindEscortGuide(escort, player);
		// With bestDistance at max, the next measured distance counts as progress.
		// lastProgressTick is set 120 ticks back, clamped at 0: game time 1000 gives 880, and game
		// time 50 gives 0.
		state.bestDistance = Double.MAX_VALUE;
		state.lastProgressTick = Math.max(0L, world.func_82737_E() - 120L);
		state.recoveryStage = 0;
		instance.escortWaitingForParticipants = false;
		instance.lastEscortProgressTick = world.func_82737_E();
		data.func_76185_a();
		player.func_146105_b(new StringTextComponent("Escort rallied. It will follow you; lead it through the route marker."),
				false);
		return true;
	}

	/**
	 * Validates and completes an objective interaction server-side.
	 */
	public static boolean interactWithObjective(ServerPlayerEntity player, net.minecraft.entity.Entity target) {
		// Player and target must share a world, and the target must be a registered interactable.
		if(player == null || target == null || !(player.field_70170_p instanceof ServerWorld)
				|| player.field_70170_p != target.field_70170_p
				|| !VillageMissionInteractables.isInteractable(target)) return false;
		// Objective props are handled by the interaction service; only contact NPCs are completed here.
		if(target instanceof VillageMissionObjectivePropEntity) {
			return VillageMissionInteractionService.handleVanillaInteract(player,
					(VillageMissionObjectivePropEntity) target);
		}
		if(!(target instanceof ShinobiNpcEntity.CustomEntity)) return false;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		// The instance comes from the target's identity, not from the player's active mission. The
		// player must be a participant in it.
		VillageMissionInstance instance = data.getInstance(VillageMissionInteractables.instanceId(target));
		if(instance == null || instance.isTerminal() || !instance.participants.containsKey(player.func_110124_au())) return false;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		// This path accepts only a CONTACT action on an activated INTERACT or DELIVER objective
		// whose id matches the target.
		if(participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
				|| objective == null || !instance.objectiveActivated
				|| !objective.id.equals(VillageMissionInteractables.objectiveId(target))
				|| (objective.type != VillageMissionTypes.ObjectiveType.INTERACT &&
						objective.type != VillageMissionTypes.ObjectiveType.DELIVER)
				|| objective.interactionAction != VillageMissionTypes.InteractionAction.CONTACT) return false;
		ShinobiNpcEntity.CustomEntity contact = (ShinobiNpcEntity.CustomEntity) target;
		String actorKey = interactionActorKey(objective);
		VillageMissionInstance.MissionActorState contactState = instance.actorState(actorKey);
		if(contactState == null || contactState.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE ||
				isLoadedPlacementValidationPending(contact) ||
				!actorKey.equals(contact.getMissionRole()) ||
				!materializationGenerationMatches(contact, contactState)) return false;
		// If the final checkpoint encounter is not cleared, the target is deactivated and the
		// change saved, and the objective stays incomplete.
		if(!finalInteractionCheckpointEncounterCleared(world, instance, objective, player, true)) {
			deactivateInteractionTarget(world, instance, objective);
			data.func_76185_a();
			return false;
		}
		participant.meaningfulActions++;
		// Forces completion: route index to the end and progress to its target before advance
		// runs.
		instance.routeIndex = objective.route.size();
		instance.objectiveProgress = progressTarget(objective);
		// The contact is removed from the world and from the actor map before advancing.
		target.func_70106_y();
		instance.actors.remove(target.func_110124_au());
		advance(world, data, instance, player);
		data.func_76185_a();
		return true;
	}

	/**
	 * Completes an objective prop interaction.
	 *
	 * The prop's interaction fields must match the active objective exactly before the objective completes.
	 */
	public static boolean completeObjectivePropInteraction(ServerPlayerEntity player,
			VillageMissionObjectivePropEntity prop) {
		if(player == null || prop == null || !(player.field_70170_p instanceof ServerWorld) ||
				player.field_70170_p != prop.field_70170_p || !prop.func_70089_S() ||
				!prop.hasValidMissionIdentity() ||
				isLoadedObjectivePropPlacementValidationPending(prop)) return false;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getInstance(prop.getMissionInstanceId());
		if(instance == null || instance.isTerminal() || !instance.objectiveActivated) return false;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		// Every interaction field on the prop must equal the objective's: action, visual and hold
		// ticks. CONTACT is excluded because contact NPCs complete through interactWithObjective.
		if(participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE ||
				objective == null || !objective.id.equals(prop.getMissionObjectiveId()) ||
				(objective.type != VillageMissionTypes.ObjectiveType.INTERACT &&
						objective.type != VillageMissionTypes.ObjectiveType.DELIVER) ||
				objective.interactionAction == null ||
				objective.interactionAction == VillageMissionTypes.InteractionAction.CONTACT ||
				objective.interactionAction != prop.getInteractionAction() ||
				objective.interactionVisual != prop.getInteractionVisual() ||
				objective.holdTicks != prop.getHoldTicks()) return false;
		if(!finalInteractionCheckpointEncounterCleared(world, instance, objective, player, true)) {
			deactivateInteractionTarget(world, instance, objective);
			data.func_76185_a();
			return false;
		}
		participant.meaningfulActions++;
		instance.routeIndex = objective.route.size();
		instance.objectiveProgress = progressTarget(objective);
		// Unlike the contact path, the prop is neither removed nor dropped from the actor map
		// here.
		advance(world, data, instance, player);
		data.func_76185_a();
		return true;
	}

	/**
	 * Records every actor state as ineligible for materialization at the given game time.
	 */
	private static void pauseMaterializationEligibility(VillageMissionInstance instance, long gameTime) {
		for(VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
			VillageMissionMaterialization.observeEligibility(state, false, gameTime);
		}
	}

    /**
     * Milliseconds before a disconnected competitor or live-event participant is eliminated.
     */
    private static final long DISCONNECT_GRACE = 90_000L;
    /**
     * Milliseconds a recovering competitive mission waits before expiring.
     */
    private static final long REJOIN_GRACE = 300_000L;
    /**
     * Milliseconds two or more teams must stay online before combat resumes.
     */
    private static final long RECOVERY_READY = 10_000L;

    /**
     * Returns a bit set of changes: 0x1 deadline set, 0x2 recovery became ready, 0x4 readiness lost,
     * 0x8 mission resumed, 0x10 recovery deadline expired.
     */
    static int updateCompetitiveRecoveryState(VillageMissionInstance instance, long now,
            int onlineTeamCount) {
        // Both timers run in the units of now: with now = 1,000 the deadline becomes 301,000, and
        // if two teams are online from 5,000 the mission resumes on the first call at or after
        // 15,000. Readiness never moves the deadline, so readiness starting after 291,000 cannot
        // finish before expiry.
        if (instance == null || instance.state != VillageMissionTypes.MissionState.RECOVERING) return 0;
        int changes = 0;
        if (instance.recoveryDeadlineMillis <= 0L) {
            instance.recoveryDeadlineMillis = now + REJOIN_GRACE;
            changes |= 0x1;
        }
        if (onlineTeamCount >= 2) {
            if (instance.recoveryReadySinceMillis <= 0L) {
                instance.recoveryReadySinceMillis = now;
                changes |= 0x2;
            }
            // On the call that first sets recoveryReadySinceMillis the difference is 0, so
            // resuming always needs a later call with the team count still at two or more.
            // Dropping below two clears the timer and the 10,000 wait starts over.
            if (now - instance.recoveryReadySinceMillis >= RECOVERY_READY) {
                instance.state = VillageMissionTypes.MissionState.ACTIVE;
                instance.recoveryDeadlineMillis = 0L;
                instance.recoveryReadySinceMillis = 0L;
                changes |= 0x8;
            }
        } else if (instance.recoveryReadySinceMillis != 0L) {
            instance.recoveryReadySinceMillis = 0L;
            changes |= 0x4;
        }
        // Checked after the resume step, so a mission that resumed on this call is ACTIVE and
        // never also reports expiry. A deadline set on this call is 300,000 ahead, so 0x1 and 0x10
        // never come together.
        if ((instance.state == VillageMissionTypes.MissionState.RECOVERING) && now >= instance.recoveryDeadlineMillis)
            changes |= 0x10;
        return changes;
    }

    private static void tickInstance(ServerWorld world, VillageMissionSavedData data,
            VillageMissionInstance instance, long now) {
        // Live-event and competitive missions wait in recovery until teams return. Every other
        // RECOVERING mission goes back to ACTIVE at once below.
        if (instance.state == VillageMissionTypes.MissionState.RECOVERING
                && (instance.definition.liveEvent
                || instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE)) {
            tickCompetitiveRecovery(world, data, instance, now);
            return;
        }
        // The result is used only to pick the save reason when nobody is active on this call.
        boolean resumedOfflineRecovery = resumeOrdinaryRecovery(instance);
        if (instance.state != VillageMissionTypes.MissionState.ACTIVE) {
            pauseMaterializationEligibility(instance, world.func_82737_E());
            return;
        }
        VillageMissionDefinition.Objective currentObjective = instance.currentObjective();
        if (currentObjective == null) {
            resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
            return;
        }
        boolean portableProcurement = currentObjective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS;
        boolean activeOnline = false;
        boolean eliminatedDisconnectedParticipant = false;
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            ServerPlayerEntity player = world.func_73046_m().func_184103_al()
                    .func_177451_a(participant.playerId);
            // Because && binds tighter than ||, the world test applies only when the player is
            // outside this world. A TURN_IN_ITEMS objective still accepts a player in any
            // ServerWorld. The event test applies only to missions that are not live events.
            if (player == null || player.field_70170_p != world && (!portableProcurement
                    || !(player.field_70170_p instanceof ServerWorld)) || player.field_70128_L
                    || !player.func_70089_S() || player.func_175149_v()
                    || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
                    || !instance.definition.liveEvent
                    && data.getEventActive(participant.playerId) != null) {
                // Called for every participant who fails a check, but this returns true only for a
                // DISCONNECTED participant more than 90,000 past the disconnect time, and only on
                // competitive or live-event missions.
                if (eliminateExpiredDisconnectedParticipant(instance, participant, now)) {
                    eliminatedDisconnectedParticipant = true;
                }
                continue;
            }
            recordParticipantActiveTick(participant);
            activeOnline = true;
        }
        if (!activeOnline) {
            pauseMaterializationEligibility(instance, world.func_82737_E());
            markOfflineStateChanges(data, resumedOfflineRecovery,
                    eliminatedDisconnectedParticipant);
            return;
        }
        if (!portableProcurement)
            snapshotActorHealth(world, instance);
        recordInstanceActiveTick(instance, now);
        if (portableProcurement) {
            ServerPlayerEntity portableOwner = onlineProcurementOwner(instance,
                    world.func_73046_m());
            // A true result ends the call here, before the requirement check and the time limit.
            if (portableOwner != null
                    && reconcileProcurementTurnIn(portableOwner, data, true))
                return;
            if (!requirementsResolve(currentObjective)) {
                cancelInvalidProcurement(instance, data, world.func_73046_m());
                return;
            }
            if (portableOwner != null)
                instance.objectiveProgress = inventoryProgress(portableOwner, currentObjective);
        }
        // activeTicks grows by 20 per counted call, so a 60 second limit is 1,200 and is reached
        // on the 60th call. A timeout always fails TURN_IN_ITEMS. Other objectives end PARTIAL if
        // any progress was made.
        if (instance.activeTicks >= instance.definition.timeLimitSeconds * 20L) {
            resolve(instance, data, world.func_73046_m(),
                    currentObjective != null && currentObjective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
                            ? VillageMissionTypes.Outcome.FAILURE
                            : instance.objectiveProgress > 0 ? VillageMissionTypes.Outcome.PARTIAL
                            : VillageMissionTypes.Outcome.FAILURE);
            return;
        }
        if (instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
                || instance.definition.category == VillageMissionTypes.MissionCategory.PVP)
            enforceCompetitiveRegion(world, data, instance);
        // Read again after region enforcement. A missing objective here fails the mission.
        VillageMissionDefinition.Objective objective = instance.currentObjective();
        if (objective == null) {
            resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
            return;
        }
        // A protected actor killed at any point fails the mission before any objective work.
        if (instance.protectedActorKilled) {
            resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
            return;
        }
        ServerPlayerEntity leader = objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
                ? onlineProcurementOwner(instance, world.func_73046_m())
                : onlineLeader(instance, world);
        // Time was already counted above, so the limit still runs while no leader is online. This
        // call only saves state.
        if (leader == null) {
            data.markDirty(VillageMissionSavedData.DirtyReason.INSTANCE_RUNTIME_TICK);
            return;
        }
        if (objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
            instance.objectiveProgress = inventoryProgress(leader, objective);
            sendProgressDelta(instance, world.func_73046_m());
            data.markDirty(VillageMissionSavedData.DirtyReason.INSTANCE_RUNTIME_TICK);
            return;
        }
        reconcileRetainedObjectiveRoster(world, instance, objective, leader);
        restoreActiveActors(world, instance, objective, leader);
        VillageMissionInstance.MissionActorState objectiveActorState = objective.protectActor
                .isEmpty() ? null : instance.actorState(objective.protectActor);
        // Either a recorded kill or a DEAD lifecycle on the protected actor fails the mission.
        if (!objective.protectActor.isEmpty() && (instance.isActorKilled(objective.id,
                objective.protectActor)
                || objectiveActorState != null
                && objectiveActorState.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)) {
            resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
            return;
        }
        // Reaching the target is not enough. The roster's non-hostile requirements must also be
        // settled first.
        if ((objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
                || objective.type == VillageMissionTypes.ObjectiveType.DEFEND)
                && instance.objectiveProgress >= objective.target
                && VillageMissionSpawnRoster.nonHostileCombatRequirementsSettled(instance,
                objective)) {
            advance(world, data, instance, leader);
            return;
        }
        if (objective.type == VillageMissionTypes.ObjectiveType.REACH) {
            tickReach(world, data, instance, objective, leader);
        } else if (objective.type == VillageMissionTypes.ObjectiveType.INTERACT
                || objective.type == VillageMissionTypes.ObjectiveType.DELIVER) {
            tickInteraction(world, data, instance, objective, leader);
        } else if (objective.type == VillageMissionTypes.ObjectiveType.CAPTURE) {
            tickCapture(world, data, instance, objective, leader);
        } else if (objective.type == VillageMissionTypes.ObjectiveType.SURVIVE) {
            creditSurvivalPresence(world, instance, objective);
            // Survival progress uses the same 20 per call as activeTicks, so a target of 600
            // advances on the 30th call.
            instance.objectiveProgress += 20;
            if (instance.objectiveProgress >= objective.target)
                advance(world, data, instance, leader);
        } else if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
            ensureEscortActor(world, data, instance, objective, leader);
        }
        sendProgressDelta(instance, world.func_73046_m());
        data.markDirty(VillageMissionSavedData.DirtyReason.INSTANCE_RUNTIME_TICK);
    }

    static boolean resumeOrdinaryRecovery(VillageMissionInstance instance) {
        if (instance == null || instance.state != VillageMissionTypes.MissionState.RECOVERING
                || instance.definition.liveEvent
                || instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE)
            return false;
        instance.state = VillageMissionTypes.MissionState.ACTIVE;
        return true;
    }

    static boolean eliminateExpiredDisconnectedParticipant(VillageMissionInstance instance,
            VillageMissionInstance.Participant participant, long now) {
        if (instance == null || participant == null
                || participant.state != VillageMissionTypes.ParticipantState.DISCONNECTED
                || now - participant.disconnectedAtMillis <= DISCONNECT_GRACE)
            return false;
        if (instance.definition.scope != VillageMissionTypes.MissionScope.COMPETITIVE
                && !instance.definition.liveEvent)
            return false;
        participant.state = VillageMissionTypes.ParticipantState.ELIMINATED;
        return true;
    }

    static void markOfflineStateChanges(VillageMissionSavedData data, boolean resumedRecovery,
            boolean eliminatedParticipant) {
        if (data == null || !resumedRecovery && !eliminatedParticipant)
            return;
        VillageMissionSavedData.DirtyReason reason = resumedRecovery && eliminatedParticipant
                ? VillageMissionSavedData.DirtyReason.OFFLINE_RECOVERY_AND_ELIMINATION
                : resumedRecovery
                ? VillageMissionSavedData.DirtyReason.OFFLINE_RECOVERY_RESUME
                : VillageMissionSavedData.DirtyReason.OFFLINE_DISCONNECT_ELIMINATION;
        data.markDirty(reason);
    }

    static void recordParticipantActiveTick(VillageMissionInstance.Participant participant) {
        if (participant != null)
            participant.activeTicks += 20L;
    }

    static void recordInstanceActiveTick(VillageMissionInstance instance, long now) {
        if (instance == null)
            return;
        instance.activeTicks += 20L;
        instance.lastTickMillis = now;
    }

    private static void tickCompetitiveRecovery(ServerWorld world,
            VillageMissionSavedData data, VillageMissionInstance instance, long now) {
        Set<String> onlineTeams = new HashSet<>();
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            ServerPlayerEntity player = world.func_73046_m().func_184103_al()
                    .func_177451_a(participant.playerId);
            // Teams are counted by distinct village, so two online players from the same village
            // give a count of 1 and never make recovery ready. Any online participant who is not
            // ELIMINATED counts, whatever world they are in.
            if (player != null && participant.state != VillageMissionTypes.ParticipantState.ELIMINATED)
                onlineTeams.add(participant.village);
        }
        int changes = updateCompetitiveRecoveryState(instance, now, onlineTeams.size());
        // The message's 10 seconds matches RECOVERY_READY, so change both together.
        if ((changes & 0x2) != 0) {
            for (VillageMissionInstance.Participant participant : instance.participants
                    .values()) {
                ServerPlayerEntity p = world.func_73046_m().func_184103_al()
                        .func_177451_a(participant.playerId);
                if (p != null)
                    p.func_146105_b(new StringTextComponent(
                            "Mission recovery ready. Combat resumes in 10 seconds."), false);
            }
        }
        if ((changes & 0x8) != 0) {
            stageCompetitivePlayers(world, instance);
            refreshVisibility(instance, world.func_73046_m());
            sync(instance, world.func_73046_m());
        }
        // Expiry resolves as PARTIAL, not FAILURE. The return keeps the instance from being marked
        // dirty a second time.
        if ((changes & 0x10) != 0) {
            resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.PARTIAL);
            markCompetitiveRecoveryChanges(data, changes);
            return;
        }
        markCompetitiveRecoveryChanges(data, changes);
    }

    static void markCompetitiveRecoveryChanges(VillageMissionSavedData data, int changes) {
        if (data == null || changes == 0)
            return;
        data.markDirty(VillageMissionSavedData.DirtyReason.COMPETITIVE_RECOVERY);
    }

    private static void tickEvents(ServerWorld world, VillageMissionSavedData data, long now) {
        CompoundNBT events = data.eventsSnapshot();
        // Iterates over a copy of the keys, so removing or replacing entries in the loop cannot
        // disturb it.
        for (String eventId : new ArrayList<>(events.func_150296_c())) {
            CompoundNBT event = events.func_74775_l(eventId);
            // Only events still in REGISTRATION whose start time has passed are launched. A
            // CANCELLED or ACTIVE event is never tried again.
            if (!"REGISTRATION".equals(event.func_74779_i("State"))
                    || event.func_74763_f("Start") > now)
                continue;
            VillageMissionDefinition definition = VillageMissionContent
                    .get(event.func_74779_i("Definition"));
            // An unknown, disabled or non-live definition removes the event outright instead of
            // cancelling it.
            if (definition == null || !definition.enabled || !definition.liveEvent) {
                data.removeEvent(eventId);
                continue;
            }
            VillageMissionInstance instance = new VillageMissionInstance(UUID.randomUUID(),
                    definition, now);
            Set<String> villages = new HashSet<>();
            net.minecraft.nbt.ListNBT registrations = event.func_150295_c("Registrations", 10);
            for (int i = 0; i < registrations.size(); i++) {
                CompoundNBT r = registrations.func_150305_b(i);
                if (!r.func_186855_b("Player"))
                    continue;
                ServerPlayerEntity player = world.func_73046_m().func_184103_al()
                        .func_177451_a(r.func_186857_a("Player"));
                // Offline players and players already in an active event are skipped. Their
                // registrations stay stored but add no participant.
                if (player == null || data.getEventActive(player.func_110124_au()) != null)
                    continue;
                VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(r.func_74779_i("Village"));
                // The registered village must still match the player's current membership.
                if (village == null || membership(player, true).village != village)
                    continue;
                addParticipant(instance, player, village);
                villages.add(village.name());
            }
            // Every event needs at least two participants. Competitive or PvP events also need two
            // distinct villages.
            if (instance.participants.size() < 2
                    || (definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
                    || definition.category == VillageMissionTypes.MissionCategory.PVP)
                    && villages.size() < 2) {
                event.func_74778_a("State", "CANCELLED");
                event.func_74778_a("Reason", "Insufficient eligible teams");
                data.putEvent(eventId, event);
                continue;
            }
            lockVillagePoints(data, instance, definition.village);
            data.putInstance(instance);
            stageCompetitivePlayers(world, instance);
            syncCarriedScrollVisual(instance, world.func_73046_m());
            queueMaterialization(instance);
            // The stored Instance UUID is what updateEventOutcome matches on later.
            event.func_74778_a("State", "ACTIVE");
            event.func_186854_a("Instance", instance.instanceId);
            data.putEvent(eventId, event);
            refreshVisibility(instance, world.func_73046_m());
            sync(instance, world.func_73046_m());
        }
    }

    private static CompoundNBT publicEvents(VillageMissionSavedData data) {
        CompoundNBT root = new CompoundNBT();
        net.minecraft.nbt.ListNBT rows = new net.minecraft.nbt.ListNBT();
        CompoundNBT events = data.eventsSnapshot();
        for (String id : events.func_150296_c()) {
            CompoundNBT value = events.func_74775_l(id);
            VillageMissionDefinition definition = VillageMissionContent
                    .get(value.func_74779_i("Definition"));
            // Events whose definition no longer resolves are left out of the public list.
            if (definition == null)
                continue;
            CompoundNBT row = new CompoundNBT();
            row.func_74778_a("id", id);
            row.func_74778_a("title", definition.title);
            row.func_74778_a("state", value.func_74779_i("State"));
            row.func_74772_a("start", value.func_74763_f("Start"));
            // Counts raw registration entries, including ones that would be skipped at launch.
            row.func_74768_a("registrations",
                    value.func_150295_c("Registrations", 10).size());
            rows.add(row);
        }
        root.func_218657_a("rows", rows);
        return root;
    }

    private static void updateEventOutcome(VillageMissionSavedData data,
            VillageMissionInstance instance, VillageMissionTypes.Outcome outcome) {
        CompoundNBT events = data.eventsSnapshot();
        for (String id : events.func_150296_c()) {
            CompoundNBT event = events.func_74775_l(id);
            // Every event pointing at this instance is marked COMPLETED. Events without an
            // Instance entry are ignored.
            if (!event.func_186855_b("Instance") || !instance.instanceId
                    .equals(event.func_186857_a("Instance")))
                continue;
            event.func_74778_a("State", "COMPLETED");
            event.func_74778_a("Outcome", outcome.name());
            data.putEvent(id, event);
        }
    }

    private static void tickReach(ServerWorld world, VillageMissionSavedData data,
            VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
            ServerPlayerEntity leader) {
        // Past the end of the route the last point is reused. The route must not be empty.
        int index = Math.min(instance.routeIndex, objective.route.size() - 1);
        VillageMissionDefinition.Point destination = objective.route.get(index);
        if (!sameDimension(world, destination))
            return;
        // No progress while no activation point can be found within 4 of the destination.
        BlockPos routePoint = routeActivationPoint(world, destination, 4);
        if (routePoint == null)
            return;
        double routeX = routePoint.func_177958_n() + 0.5;
        double routeY = routePoint.func_177956_o();
        double routeZ = routePoint.func_177952_p() + 0.5;
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            ServerPlayerEntity p = world.func_73046_m().func_184103_al()
                    .func_177451_a(participant.playerId);
            // Squared distance is compared with squared radius, measured to the block centre in X
            // and Z.
            if (p == null || p.field_70170_p != world || p.field_70128_L || !p.func_70089_S()
                    || p.func_175149_v()
                    || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
                    || p.func_70092_e(routeX, routeY,
                    routeZ) > objective.radius * objective.radius)
                continue;
            // An uncleared encounter stops the whole scan, not just this participant.
            if (!checkpointEncounterCleared(world, instance, objective, leader, index, true))
                return;
            participant.meaningfulActions++;
            // At most one checkpoint advances per call, credited to the first qualifying
            // participant.
            instance.routeIndex++;
            instance.objectiveProgress = instance.routeIndex;
            if (instance.routeIndex >= objective.route.size())
                advance(world, data, instance, leader);
            return;
        }
    }

    private static void tickInteraction(ServerWorld world, VillageMissionSavedData data,
            VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
            ServerPlayerEntity leader) {
        if (objective.route.isEmpty())
            return;
        int finalIndex = objective.route.size() - 1;
        // Points before the last are checkpoints passed by proximity. The last one uses
        // activationRadius and spawns the interaction target.
        if (instance.routeIndex < finalIndex) {
            VillageMissionDefinition.Point checkpoint = objective.route.get(instance.routeIndex);
            if (!sameDimension(world, checkpoint))
                return;
            BlockPos routePoint = routeActivationPoint(world, checkpoint, 4);
            if (routePoint == null)
                return;
            for (VillageMissionInstance.Participant participant : instance.participants
                    .values()) {
                ServerPlayerEntity p = world.func_73046_m().func_184103_al()
                        .func_177451_a(participant.playerId);
                if (p == null || p.field_70170_p != world || p.field_70128_L
                        || !p.func_70089_S() || p.func_175149_v()
                        || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
                        || p.func_70092_e(routePoint.func_177958_n() + 0.5,
                        routePoint.func_177956_o(),
                        routePoint.func_177952_p() + 0.5) > objective.radius
                        * objective.radius)
                    continue;
                if (!checkpointEncounterCleared(world, instance, objective, leader,
                        instance.routeIndex, true))
                    return;
                participant.meaningfulActions++;
                instance.routeIndex++;
                instance.objectiveProgress = instance.routeIndex;
                data.func_76185_a();
                return;
            }
            return;
        }
        VillageMissionDefinition.Point destination = objective.route.get(finalIndex);
        if (!sameDimension(world, destination))
            return;
        if (!participantNearRoutePoint(world, instance, destination, objective.activationRadius))
            return;
        // The target is removed while the final encounter is uncleared, so it cannot be used
        // early.
        if (!checkpointEncounterCleared(world, instance, objective, leader, finalIndex, true)) {
            deactivateInteractionTarget(world, instance, objective);
            return;
        }
        ensureInteractionTarget(world, instance, objective, leader, destination);
    }

    private static boolean finalInteractionCheckpointEncounterCleared(ServerWorld world,
            VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
            ServerPlayerEntity leader, boolean activate) {
        // An empty route never counts as cleared.
        if (objective == null || objective.route.isEmpty())
            return false;
        return checkpointEncounterCleared(world, instance, objective, leader,
                objective.route.size() - 1, activate);
    }

    private static void deactivateInteractionTarget(ServerWorld world,
            VillageMissionInstance instance, VillageMissionDefinition.Objective objective) {
        if (world == null || instance == null || objective == null)
            return;
        VillageMissionInteractionService.cancelInstance(instance.instanceId);
        Entity existing = findInteractionEntity(world, instance, objective.id);
        // CONTACT interactions track an actor key. Other actions track the prop key.
        String materializationKey = resolvedInteractionAction(objective) == VillageMissionTypes.InteractionAction.CONTACT
                ? interactionActorKey(objective)
                : VillageMissionSpawnRoster.propKey(objective);
        VillageMissionInstance.MissionActorState targetState =
                instance.actorState(materializationKey);
        if (existing != null) {
            instance.actors.remove(existing.func_110124_au());
            existing.func_70106_y();
            // Only an ACTIVE actor is marked missing. Other lifecycle states are left alone.
            if (targetState != null
                    && targetState.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
                VillageMissionMaterialization.markMissing(targetState,
                        world.func_82737_E());
            }
        }
        // Cleared even when no entity was found, so the target can be activated again.
        instance.objectiveActivated = false;
    }

	private static void ensureInteractionTarget(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ServerPlayerEntity leader,
			VillageMissionDefinition.Point destination) {
		VillageMissionTypes.InteractionAction action = resolvedInteractionAction(objective);
		if (action == VillageMissionTypes.InteractionAction.CONTACT) {
			// The objective stays inactive on every early return. It becomes active only once a
			// contact actor exists and has been configured.
			instance.objectiveActivated = false;
			String actorKey = interactionActorKey(objective);
			ShinobiNpcEntity.CustomEntity contact = findActor(world, instance, actorKey);
			if (contact == null) {
				ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find("village_mission_contact");
				if (template == null)
					return;
				VillageMissionInstance.MissionActorState saved =
						instance.actorState(actorKey, objective.id, template.getId(), "allied");
				if (!VillageMissionMaterialization.canAttempt(saved, instance.isActorKilled(objective.id, actorKey),
						world.func_82737_E()))
					return;
				if (!claimMaterializationAttempt(world, instance, actorKey))
					return;
				// Captured before beginAttempt changes the saved state, so the health restored
				// after a successful spawn is the value left by the previous actor.
				float preservedHealth = saved.health;
				VillageMissionMaterialization.beginAttempt(saved, world.func_82737_E(), MATERIALIZATION_RETRY_TICKS);
				BlockPos anchor = new BlockPos(destination.x, destination.y, destination.z);
				ShinobiEncounterSpawner.MissionActorSpawnRequest request =
						ShinobiEncounterSpawner
								.missionActorRequest(world, leader,
										template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition,
												leader),
										"village_mission_contact", instance.instanceId, objective.id, actorKey,
										"allied", saved.generation, false)
								.withAuthoredPosition(anchor).withLocalSearch(anchor, 8).withFallbackIndex(0)
								.withAttemptOrdinal(Math.max(1, saved.spawnAttempts)).withEligiblePendingTicks(
										saved.eligiblePendingTicks);
				List<ServerPlayerEntity> participants =
						activeParticipantsWithin(world, instance, anchor, objective.activationRadius);
				// Visibility checks and the participant fallback are set only when an active
				// participant is within the activation radius. The first such participant serves
				// as the fallback.
				if (!participants.isEmpty()) {
					request.withVisibilityParticipants(participants, anchor, objective.activationRadius);
					request.withParticipantFallback(participants.get(0), anchor, objective.activationRadius, 0);
				}
				ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult =
						ShinobiEncounterSpawner.spawnMissionActorResult(request);
				contact = spawnResult.getActor();
				if (contact == null) {
					VillageMissionMaterialization.rejectAttempt(saved, spawnResult.retryReason());
					adjustRejectedMaterializationAttempt(saved, spawnResult, world.func_82737_E());
					return;
				}
				// A saved health of zero or less leaves the spawned actor's own value. Otherwise
				// it is capped by the actor's own limit.
				if (preservedHealth > 0F)
					contact.func_70606_j(Math.min(contact.func_110138_aP(), preservedHealth));
			}
			configureMissionContact(world, instance, objective, contact);
			instance.objectiveActivated = true;
			return;
		}
		Entity existing = findInteractionEntity(world, instance, objective.id);
		String propKey = VillageMissionSpawnRoster.propKey(objective);
		VillageMissionInstance.MissionActorState propState = instance.actorState(propKey, objective.id, "", "prop");
		Vector3d logicalPresentation =
				new Vector3d(destination.x + 0.5, destination.y, destination.z + 0.5);
		if (existing instanceof VillageMissionObjectivePropEntity && existing.func_70089_S()) {
			VillageMissionObjectivePropEntity prop = (VillageMissionObjectivePropEntity) existing;
			// A freshly loaded prop still inside its validation delay is left in place and the
			// objective stays inactive, rather than replacing it early.
			if (isLoadedObjectivePropPlacementValidationPending(prop)
					&& !loadedObjectivePropValidationDelayElapsed(world, prop)) {
				instance.objectiveActivated = false;
				return;
			}
			VillageMissionObjectivePropPlacement.ExistingPropValidation placement =
					objectivePropPlacementStatus(world, instance, objective, prop);
			// On NOT_READY the prop is quarantined and in-flight interactions for the instance are
			// cancelled, so nobody completes against an unvalidated placement.
			if (placement == VillageMissionObjectivePropPlacement.ExistingPropValidation.NOT_READY) {
				quarantineLoadedObjectivePropPlacement(prop, world.func_82737_E(), false);
				VillageMissionInteractionService.cancelInstance(instance.instanceId);
				instance.objectiveActivated = false;
				return;
			}
			// An existing prop is reused only if action, visual and hold ticks all match the
			// objective and placement is VALID. Any other prop falls through and is discarded and
			// respawned.
			if (prop.getInteractionAction() == action
					&& prop.getInteractionVisual() == objective.interactionVisual
					&& prop.getHoldTicks() == objective.holdTicks
					&& placement == VillageMissionObjectivePropPlacement.ExistingPropValidation.VALID) {
				releaseLoadedObjectivePropPlacementQuarantine(prop);
				observeObjectiveProp(world, instance, prop, propState);
				instance.objectiveActivated = true;
				return;
			}
		} else if (existing != null
				&& !VillageMissionObjectivePropPlacement.isValidationRegionReady(world, logicalPresentation)) {
			// A non-prop entity exists but its region is not ready yet. Wait rather than discard
			// it.
			instance.objectiveActivated = false;
			return;
		}
		// A stale or mismatched entity is removed from the actor list and discarded. An ACTIVE
		// state is marked missing so a replacement can be attempted.
		if (existing != null) {
			instance.actors.remove(existing.func_110124_au());
			existing.func_70106_y();
			if (propState.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE)
				VillageMissionMaterialization.markMissing(propState, world.func_82737_E());
		}
		if (propState.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
			// ACTIVE with no entity found: hold off until missingReplacementReady allows a
			// replacement.
			if (!missingReplacementReady(world, propState, world.func_82737_E()))
				return;
			VillageMissionMaterialization.markMissing(propState, world.func_82737_E());
		}
		if (!VillageMissionMaterialization.canAttempt(propState, false, world.func_82737_E()))
			return;
		VillageMissionMaterialization.beginAttempt(propState, world.func_82737_E(), MATERIALIZATION_RETRY_TICKS);
		BlockPos logicalAnchor = new BlockPos(destination.x, destination.y, destination.z);
		ServerPlayerEntity observer = nearestActiveParticipantWithin(world, instance, logicalAnchor,
				objective.activationRadius);
		VillageMissionObjectivePropEntity prop = VillageMissionInteractables.spawnProp(world,
				instance.instanceId, objective.id, action, objective.interactionVisual, objective.holdTicks,
				destination.x, destination.y, destination.z, observer,
				propKey, propState.generation);
		if (prop != null) {
			observeObjectiveProp(world, instance, prop, propState);
			instance.objectiveActivated = true;
		} else
			VillageMissionMaterialization.rejectAttempt(propState, "placement_or_admission");
	}

	private static VillageMissionTypes.InteractionAction resolvedInteractionAction(
			VillageMissionDefinition.Objective objective) {
		// Without an explicit action, DELIVER objectives use CONTACT and every other type uses
		// TAKE.
		return objective.interactionAction == null
				? objective.type == VillageMissionTypes.ObjectiveType.DELIVER
						? VillageMissionTypes.InteractionAction.CONTACT
						: VillageMissionTypes.InteractionAction.TAKE
				: objective.interactionAction;
	}

	private static Entity findInteractionEntity(ServerWorld world, VillageMissionInstance instance,
			String objectiveId) {
		VillageMissionDefinition.Objective currentObjective = instance.currentObjective();
		// A current CONTACT objective is looked up by its actor key, not by scanning tagged
		// entities.
		if (currentObjective != null && objectiveId.equals(currentObjective.id)
				&& resolvedInteractionAction(currentObjective) == VillageMissionTypes.InteractionAction.CONTACT) {
			return findActor(world, instance, interactionActorKey(currentObjective));
		}
		Map<UUID, Entity> candidates = new LinkedHashMap<>();
		for (UUID id : new ArrayList<>(instance.actors)) {
			Entity entity = world.func_217461_a(id);
			if (entity != null && entity.func_70089_S() && VillageMissionInteractables.isInteractable(entity)
					&& instance.instanceId.equals(VillageMissionInteractables.instanceId(entity))
					&& objectiveId.equals(VillageMissionInteractables.objectiveId(entity))) {
				candidates.put(entity.func_110124_au(), entity);
			}
		}
		VillageMissionInstance.MissionActorState propState =
				currentObjective != null && objectiveId.equals(currentObjective.id)
						&& resolvedInteractionAction(currentObjective) != VillageMissionTypes.InteractionAction.CONTACT
								? instance.actorState(VillageMissionSpawnRoster.propKey(currentObjective),
										currentObjective.id, "", "prop")
								: null;
		// Props with no current prop state, or that cannot adopt the materialization, are
		// discarded and dropped from the actor list. This iterates a copy because candidates
		// shrinks inside the loop.
		for (Entity candidate : new ArrayList<>(candidates.values())) {
			if (candidate instanceof VillageMissionObjectivePropEntity
					&& (propState == null || !canAdoptMaterialization(candidate, propState))) {
				candidates.remove(candidate.func_110124_au());
				instance.actors.remove(candidate.func_110124_au());
				candidate.func_70106_y();
			}
		}
		List<Entity> tagged = new ArrayList<>(candidates.values());
		if (!tagged.isEmpty()) {
			// Objective props come first, then a stable order by UUID; all but the first are discarded.
			tagged.sort((left, right) -> {
				int leftPriority = left instanceof VillageMissionObjectivePropEntity ? 0 : 1;
				int rightPriority = right instanceof VillageMissionObjectivePropEntity ? 0 : 1;
				if (leftPriority != rightPriority)
					return Integer.compare(leftPriority, rightPriority);
				return left.func_110124_au().toString().compareTo(right.func_110124_au().toString());
			});
			Entity adopted = tagged.get(0);
			// Only the first sorted entity survives, so each objective keeps at most one tagged
			// entity.
			for (int index = 1; index < tagged.size(); index++) {
				instance.actors.remove(tagged.get(index).func_110124_au());
				tagged.get(index).func_70106_y();
			}
			if (!instance.actors.contains(adopted.func_110124_au()))
				instance.actors.add(adopted.func_110124_au());
			if (adopted instanceof VillageMissionObjectivePropEntity) {
				VillageMissionDefinition.Objective objective = currentObjective;
				if (objective == null || !objectiveId.equals(objective.id)) {
					adopted.func_70106_y();
					return null;
				}
				observeObjectiveProp(world, instance,
						(VillageMissionObjectivePropEntity) adopted, propState);
			}
			return adopted;
		}
		return null;
	}

	public static boolean adoptLoadedLegacyMarker(ServerWorld world, Entity marker) {
		if (world == null || marker == null || marker.field_70170_p != world
				|| !VillageMissionInteractables.isLegacyInteractable(marker))
			return false;
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getInstance(VillageMissionInteractables.instanceId(marker));
		VillageMissionDefinition.Objective objective =
				instance == null || instance.isTerminal() ? null : instance.currentObjective();
		// Legacy markers are adopted only for non-CONTACT INTERACT or DELIVER objectives that have
		// a route and an explicit action. The null-action default is not applied here.
		if (objective == null || !objective.id.equals(VillageMissionInteractables.objectiveId(marker))
				|| objective.route.isEmpty() || objective.interactionAction == null
				|| objective.interactionAction == VillageMissionTypes.InteractionAction.CONTACT
				|| objective.type != VillageMissionTypes.ObjectiveType.INTERACT
						&& objective.type != VillageMissionTypes.ObjectiveType.DELIVER)
			return false;
		if (!instance.actors.contains(marker.func_110124_au()))
			instance.actors.add(marker.func_110124_au());
		// After adoption, interactions are cancelled and the objective is deactivated until the
		// target is checked again.
		VillageMissionInteractionService.cancelInstance(instance.instanceId);
		instance.objectiveActivated = false;
		data.func_76185_a();
		return true;
	}

	public static boolean validateNewObjectivePropAdmission(ServerWorld world,
			VillageMissionObjectivePropEntity prop) {
		if (world == null || prop == null || prop.field_70170_p != world
				|| !VillageMissionInteractables.isAdmissionInProgress(prop)
				|| !VillageMissionInteractionService.isPropIdentityCurrent(prop))
			return false;
		VillageMissionInstance instance = VillageMissionSavedData.get(world)
				.getInstance(prop.getMissionInstanceId());
		VillageMissionDefinition.Objective objective = instance == null ? null : instance.currentObjective();
		if (objective == null || !objective.id.equals(prop.getMissionObjectiveId()))
			return false;
		VillageMissionInstance.MissionActorState state =
				instance.actorState(VillageMissionSpawnRoster.propKey(objective));
		// A new prop is admitted only while its state is neither ACTIVE nor DEAD, and only if both
		// key and generation match. The key may be the plain key or the objective-qualified
		// identity. A prop from an older generation is always refused.
		return state != null && state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
				&& state.lifecycle != VillageMissionInstance.ActorLifecycle.DEAD
				&& (state.key.equals(VillageMissionInteractables.materializationKey(prop))
						|| VillageMissionInstance
								.actorIdentity(state.objectiveId, state.key)
								.equals(VillageMissionInteractables.materializationKey(prop)))
				&& state.generation == VillageMissionInteractables.materializationGeneration(prop);
	}

	public static boolean adoptLoadedObjectiveProp(ServerWorld world,
			VillageMissionObjectivePropEntity prop) {
		if (world == null || prop == null || prop.field_70170_p != world
				|| !VillageMissionInteractionService.isPropIdentityCurrent(prop))
			return false;
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getInstance(prop.getMissionInstanceId());
		if (instance == null || instance.isTerminal())
			return false;
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective == null || !objective.id.equals(prop.getMissionObjectiveId()))
			return false;
		VillageMissionInstance.MissionActorState state =
				instance.actorState(VillageMissionSpawnRoster.propKey(objective), objective.id,
						"", "prop");
		if (!canAdoptMaterialization(prop, state)) {
			// The state is marked missing only when it names no entity or names this prop, so a
			// different live prop keeps its claim.
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
					&& (state.entityId == null || state.entityId.equals(prop.func_110124_au())))
				VillageMissionMaterialization.markMissing(state, world.func_82737_E());
			instance.actors.remove(prop.func_110124_au());
			data.func_76185_a();
			return false;
		}
		observeObjectiveProp(world, instance, prop, state);
		// An adopted loaded prop is quarantined and the objective deactivated until its placement
		// is revalidated.
		quarantineLoadedObjectivePropPlacement(prop, world.func_82737_E(), true);
		VillageMissionInteractionService.cancelInstance(instance.instanceId);
		instance.objectiveActivated = false;
		data.func_76185_a();
		return true;
	}

	private static String interactionActorKey(VillageMissionDefinition.Objective objective) {
		return "interaction_" + objective.id;
	}

	private static void tickCapture(ServerWorld world, VillageMissionSavedData data,
			VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
			ServerPlayerEntity leader) {
		// The destination is the last route point, so the route must not be empty.
		VillageMissionDefinition.Point destination = objective.route.get(objective.route.size() - 1);
		if (!sameDimension(world, destination))
			return;
		Set<String> presentVillages = new HashSet<>();
		BlockPos routePoint = routeActivationPoint(world, destination, 4);
		// Without an activation point, progress is left unchanged for this call.
		if (routePoint == null)
			return;
		double routeX = routePoint.func_177958_n() + 0.5D;
		double routeY = routePoint.func_177956_o();
		double routeZ = routePoint.func_177952_p() + 0.5D;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al()
					.func_177451_a(participant.playerId);
			if (player != null && player.field_70170_p == world && !player.field_70128_L && player.func_70089_S()
					&& !player.func_175149_v()
					&& participant.state == VillageMissionTypes.ParticipantState.ACTIVE
					&& player.func_70092_e(routeX, routeY, routeZ)
							<= objective.radius * objective.radius) {
				participant.meaningfulActions++;
				presentVillages.add(participant.village);
			}
		}
		int checkpoint = objective.route.size() - 1;
		// An uncleared checkpoint encounter decays progress by 10, floored at 0.
		if (!checkpointEncounterCleared(world, instance, objective, leader, checkpoint,
				!presentVillages.isEmpty())) {
			instance.objectiveProgress = Math.max(0, instance.objectiveProgress - 10);
			return;
		}
		// Progress grows only while exactly one village is present. Empty or contested ground
		// decays it by 10. For example, target 100 takes five uncontested calls from 0.
		if (presentVillages.size() == 1) {
			instance.objectiveProgress += 20;
			// The winner is whichever village last held the point alone.
			instance.winnerVillage = presentVillages.iterator().next();
		} else
			instance.objectiveProgress = Math.max(0, instance.objectiveProgress - 10);
		if (instance.objectiveProgress >= objective.target)
			advance(world, data, instance, leader);
	}

	private static void creditSurvivalPresence(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		BlockPos anchor = null;
		if (!objective.route.isEmpty()) {
			VillageMissionDefinition.Point point = objective.route.get(objective.route.size() - 1);
			if (!sameDimension(world, point))
				return;
			anchor = routeActivationPoint(world, point, 4);
			if (anchor == null)
				return;
		}
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			ServerPlayerEntity player = world.func_73046_m().func_184103_al()
					.func_177451_a(participant.playerId);
			if (player == null || player.func_71121_q() != world)
				continue;
			// With no route, every active participant in this world is credited. Otherwise only
			// those within radius are. Math.max gives at least one action without raising larger
			// counts.
			if (anchor == null || !(player.func_70092_e(anchor.func_177958_n() + 0.5D, anchor.func_177956_o(),
					anchor.func_177952_p() + 0.5D) > objective.radius * objective.radius))
				participant.meaningfulActions = Math.max(1, participant.meaningfulActions);
		}
	}

	private static boolean creditEscortCheckpoint(ServerWorld world, VillageMissionInstance instance,
			ShinobiNpcEntity.CustomEntity escort) {
		boolean changed = false;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			ServerPlayerEntity player = world.func_73046_m().func_184103_al()
					.func_177451_a(participant.playerId);
			// Compared as a squared distance, like the radius checks above, 1600 is a 40-block
			// reach.
			if (player == null || player.func_71121_q() != world || player.func_70068_e(escort) > 1600.0D)
				continue;
			// The cap prevents overflow, and changed is set only when some count actually rose.
			if (participant.meaningfulActions < Integer.MAX_VALUE) {
				participant.meaningfulActions++;
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Every early return still runs the finally block, so data is marked from whatever
	 * persistedMutation holds at that exit.
	 */
	private static void tickEscortController(ServerWorld world, VillageMissionSavedData data, VillageMissionInstance instance) {
		boolean persistedMutation = false;
		try {
			if (instance.state != VillageMissionTypes.MissionState.ACTIVE)
				return;
			VillageMissionDefinition.Objective objective = instance.currentObjective();
			if (objective == null || objective.type != VillageMissionTypes.ObjectiveType.ESCORT || objective.route.isEmpty())
				return;
			// An empty actorKey falls back to "escort", so objectives without an actor key still
			// resolve their escort.
			String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
			VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
			if (state == null || state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE)
				return;
			ShinobiNpcEntity.CustomEntity escort = findActor(world, instance, actorKey, data);
			if (escort == null || !escort.func_70089_S())
				return;
			// Apply the authored movement profile to the live escort on every tick.
			configureMissionEscort(instance, objective, escort);
			// Clamps the index so routeIndex 5 on a 3-point route reads the last point, index 2,
			// instead of throwing.
			int index = Math.min(instance.routeIndex, objective.route.size() - 1);
			VillageMissionDefinition.Point authoredAnchor = objective.route.get(index);
			// An anchor in another dimension halts the escort and drops its recovery and follow
			// state without touching route progress.
			if (!sameDimension(world, authoredAnchor)) {
				stopEscortMovement(escort, true);
				clearEscortRecovery(escort);
				clearEscortFollowState(escort);
				return;
			}
			// Route progress is measured against the resolved route anchor rather than
			// the authored point itself.
			BlockPos checkpointAnchor = escortRouteAnchor(world, authoredAnchor);
			// Targets the block centre on X and Z. Anchor (10, 64, -3) gives (10.5, 64, -2.5); Y
			// stays at the block base.
			double checkpointX = checkpointAnchor.func_177958_n() + 0.5;
			double checkpointY = checkpointAnchor.func_177956_o();
			double checkpointZ = checkpointAnchor.func_177952_p() + 0.5;
			double checkpointDistance = Math.sqrt(escort.func_70092_e(checkpointX, checkpointY, checkpointZ));
			long gameTime = world.func_82737_E();
			if (CombatControlStatusSystem.isMovementRooted(escort)) {
				state.escortFollowStatus = "rooted";
				state.escortFarSince = -1L;
				// Clear the controller goal and explicitly zero existing motion so the
				// root prevents movement in every direction.
				stopEscortMovement(escort, false);
				escort.func_213317_d(Vector3d.field_186680_a);
				clearEscortRecovery(escort);
				// Reset the recovery sample without counting the frozen tick as movement.
				persistedMutation |= Double.doubleToRawLongBits(state.bestDistance) != Double.doubleToRawLongBits(Double.MAX_VALUE)
						|| state.lastProgressTick != gameTime || state.recoveryStage != 0;
				state.bestDistance = Double.MAX_VALUE;
				state.lastProgressTick = gameTime;
				state.recoveryStage = 0;
				return;
			}
			// The encounter radius never drops below 18. An authored 10 still triggers at 18,
			// while 25 is kept.
			double encounterActivationRadius = Math.max(18.0D, objective.activationRadius);
			boolean encounterActivated = checkpointDistance <= encounterActivationRadius;
			List<ServerPlayerEntity> ambushParticipants = new ArrayList<>();
			// Resolve the checkpoint encounter before the checkpoint-proximity branch so an
			// escort already waiting at its anchor cannot skip the authored encounter.
			boolean checkpointHasEncounter = VillageMissionEncounterProfile.hasCheckpointEncounter(objective, index);
			if (encounterActivated && checkpointHasEncounter) {
				ambushParticipants = eligibleEscortAmbushParticipants(world, instance, escort, checkpointAnchor, encounterActivationRadius);
				boolean encounterStarted = checkpointEncounterStarted(instance, objective, index);
				if (ambushParticipants.isEmpty() && !encounterStarted) {
					state.escortFollowStatus = "waiting_for_ambush";
					state.escortFarSince = -1L;
					persistedMutation |= updateEscortWaiting(instance, true);
					stopEscortMovement(escort, true);
					clearEscortRecovery(escort);
					clearEscortPathRequest(escort);
					persistedMutation |= updateEscortActorProgress(state, Double.MAX_VALUE, gameTime, 0);
					return;
				}
				// Waiting stays set when no one is eligible but the encounter has already started.
				persistedMutation |= updateEscortWaiting(instance, ambushParticipants.isEmpty());
			}
			// With no leader online, the encounter gate is skipped and the escort keeps moving.
			ServerPlayerEntity leader = onlineLeader(instance, world);
			if (leader != null) {
				int encounterResult = checkpointEncounterClearedResult(world, instance, objective, leader, index, encounterActivated, ambushParticipants, data);
				// Bit value 2 means persisted state changed. Bit value 1 means the encounter is
				// cleared and the escort may proceed.
				persistedMutation |= (encounterResult & 2) != 0;
				if ((encounterResult & 1) == 0) {
					// Waiting for a checkpoint encounter is not forward progress.
					state.escortFollowStatus = "waiting_for_ambush";
					state.escortFarSince = -1L;
					stopEscortMovement(escort, true);
					clearEscortRecovery(escort);
					clearEscortPathRequest(escort);
					persistedMutation |= updateEscortActorProgress(state, Double.MAX_VALUE, gameTime, 0);
					return;
				}
			}
			// A finished route only holds the escort until a leader is online to advance the
			// mission.
			if (instance.routeIndex >= objective.route.size()) {
				stopEscortMovement(escort, true);
				if (leader != null) {
					persistedMutation = true;
					advance(world, data, instance, leader);
				}
				return;
			}
			if (checkpointDistance <= objective.radius) {
				persistedMutation |= creditEscortCheckpoint(world, instance, escort);
				// objectiveProgress mirrors routeIndex, and since the index always changes here
				// the mutation flag is forced on.
				instance.routeIndex++;
				instance.objectiveProgress = instance.routeIndex;
				persistedMutation = true;
				persistedMutation |= updateEscortLastProgress(instance, gameTime);
				persistedMutation |= updateEscortActorCheckpoint(state, instance.routeIndex);
				persistedMutation |= updateEscortActorProgress(state, Double.MAX_VALUE, gameTime, 0);
				clearEscortRecovery(escort);
				if (instance.routeIndex >= objective.route.size()) {
					// Release navigation and chakra traversal together before the
					// mission advances.
					state.resetEscortFollowing();
					stopEscortMovement(escort, true);
					clearEscortFollowState(escort);
					ChakraClimbSystem.disableNpcRouteTraversal(escort);
					// Without an online leader the mission does not advance. routeIndex stays at
					// route.size(), and the clamp above keeps reading the final point.
					if (leader != null)
						advance(world, data, instance, leader);
					return;
				}
				sendProgressDelta(instance, world.func_73046_m());
				return;
			}
			ServerPlayerEntity guide = escortGuide(world, instance, escort);
			double guideDistanceSq = guide == null ? Double.MAX_VALUE : escort.func_70068_e(guide);
			if (guide == null) {
				state.escortFollowStatus = "waiting_for_guide";
				state.escortFarSince = -1L;
				persistedMutation |= updateEscortWaiting(instance, true);
				stopEscortMovement(escort, true);
				clearEscortRecovery(escort);
				clearEscortPathRequest(escort);
				persistedMutation |= updateEscortActorProgress(state, Double.MAX_VALUE, gameTime, 0);
				return;
			}
			persistedMutation |= followGuide(world, escort, guide, state, instance,
					target -> tryEscortCatchUp(world, instance, objective, escort, state, guide, target));
		} finally {
			markEscortControllerChanges(data, persistedMutation);
		}
	}

	/**
	 * A null escort is ignored. Route traversal enabled here is disabled again by releaseEscort
	 * and by route completion.
	 */
	public static void prepareStoryEscort(ShinobiNpcEntity.CustomEntity escort) {
		if (escort == null)
			return;
		escort.func_94061_f(false);
		escort.func_184224_h(false);
		escort.func_70624_b(null);
		ChakraClimbSystem.enableNpcRouteTraversal(escort);
	}

	/**
	 * The state may be null and movement is halted regardless. The progress-update result is
	 * discarded, so persisting is up to the caller.
	 */
	public static void holdEscort(ShinobiNpcEntity.CustomEntity escort, VillageMissionInstance.MissionActorState state, long gameTime, String status) {
		if (state != null) {
			state.escortFollowStatus = status;
			state.escortFarSince = -1L;
			updateEscortActorProgress(state, Double.MAX_VALUE, gameTime, 0);
		}
		stopEscortMovement(escort, true);
		clearEscortRecovery(escort);
		clearEscortPathRequest(escort);
	}

	/**
	 * Mirrors the rooted branch of the tick controller but reports only whether the escort was
	 * held, not whether stored fields changed. A non-null state is required once rooted.
	 */
	public static boolean holdRootedEscort(ShinobiNpcEntity.CustomEntity escort, VillageMissionInstance.MissionActorState state, long gameTime) {
		if (!CombatControlStatusSystem.isMovementRooted(escort))
			return false;
		state.escortFollowStatus = "rooted";
		state.escortFarSince = -1L;
		stopEscortMovement(escort, false);
		escort.func_213317_d(Vector3d.field_186680_a);
		clearEscortRecovery(escort);
		state.bestDistance = Double.MAX_VALUE;
		state.lastProgressTick = gameTime;
		state.recoveryStage = 0;
		return true;
	}

	public static void releaseEscort(ShinobiNpcEntity.CustomEntity escort) {
		stopEscortMovement(escort, true);
		clearEscortRecovery(escort);
		clearEscortFollowState(escort);
		ChakraClimbSystem.disableNpcRouteTraversal(escort);
	}

	public static boolean escortCatchUpDue(ShinobiNpcEntity.CustomEntity escort, ServerPlayerEntity guide, VillageMissionInstance.MissionActorState state, long now) {
		// A schedule more than 20 ticks ahead is pulled back. With now = 100, a stored 150 becomes
		// 100, while 120 is kept.
		if (state.escortNextCatchUpTick > now + 20L)
			state.escortNextCatchUpTick = now;
		return VillageMissionEscortNavigation.catchUpDue(escort.func_70068_e(guide), now, state.escortFarSince, state.lastProgressTick, state.escortNextCatchUpTick)
				&& !escort.func_175446_cd() && !CombatControlStatusSystem.isMovementRooted(escort);
	}

	public static void markEscortCaughtUp(ShinobiNpcEntity.CustomEntity escort, ServerPlayerEntity guide,
			VillageMissionInstance.MissionActorState state, BlockPos preferred, long now) {
		clearEscortRecovery(escort);
		clearEscortPathRequest(escort);
		ChakraClimbSystem.disableNpcRouteTraversal(escort);
		// A 20-tick cooldown, matching the cap applied in escortCatchUpDue.
		state.escortNextCatchUpTick = now + 20L;
		state.escortFarSince = -1L;
		state.escortCatchUpBlocker = "";
		state.escortFollowStatus = "caught_up";
		state.escortGuideDistance = escort.func_70032_d(guide);
		// Re-bases progress on the distance to the centre of the preferred block, with the
		// recovery stage reset to 0.
		updateEscortActorProgress(state, Math.sqrt(escort.func_70092_e(preferred.func_177958_n() + 0.5, preferred.func_177956_o(), preferred.func_177952_p() + 0.5)), now, 0);
	}

	/**
	 * Tries to close a large gap to the follow anchor; returning true ends this tick's follow step
	 * and marks state as changed.
	 */
	public interface EscortCatchUp {
		boolean tryCatchUp(BlockPos target);
	}

	// Drives the escort towards its formation spot near the guide; returns true when saved state changed.
	public static boolean followGuide(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, ServerPlayerEntity guide,
			VillageMissionInstance.MissionActorState state, VillageMissionInstance instance, EscortCatchUp catchUp) {
		boolean persistedMutation = false;
		long gameTime = world.func_82737_E();
		double guideDistanceSq = escort.func_70068_e(guide);
		// Waiting is flagged once the guide is more than 40 blocks away (1600 = 40²).
		persistedMutation |= updateEscortWaiting(instance, guideDistanceSq > 1600.0);
		BlockPos followTarget = escortFormationAnchor(world, escort, guide);
		// A new guide invalidates catch-up bookkeeping, so it is reset and progress timing
		// restarts from now.
		if (!guide.func_110124_au().equals(state.escortGuideId)) {
			state.escortGuideId = guide.func_110124_au();
			state.escortFarSince = -1L;
			state.escortNextCatchUpTick = 0L;
			state.escortCatchUpAttempts = 0;
			state.escortCatchUpBlocker = "";
			state.lastProgressTick = gameTime;
			persistedMutation = true;
		}
		state.escortGuideDistance = Math.sqrt(guideDistanceSq);
		if (guideDistanceSq <= 36.0) {
			state.escortCatchUpBlocker = "";
		}
		if (state.escortCatchUpBlocker.isEmpty()) {
			state.escortFollowStatus = "following";
		}
		// 256 = 16². The far-since timestamp is also reseeded if it lies in the future, which
		// keeps the elapsed time non-negative after a clock rewind.
		if (guideDistanceSq <= 256.0) {
			state.escortFarSince = -1L;
		} else if (state.escortFarSince < 0L || state.escortFarSince > gameTime) {
			state.escortFarSince = gameTime;
		}
		// Aim at the block centre horizontally; Y stays on the block floor.
		double followX = followTarget.func_177958_n() + 0.5;
		double followY = followTarget.func_177956_o();
		double followZ = followTarget.func_177952_p() + 0.5;
		double followDistanceSq = escort.func_70092_e(followX, followY, followZ);
		double distance = Math.sqrt(followDistanceSq);
		// Inside the stop distance all recovery, detour and path-request data is dropped and the
		// stage returns to 0.
		if (VillageMissionEscortNavigation.isInsideFollowStopDistance(followDistanceSq, 1.0)) {
			stopEscortMovement(escort, true);
			clearEscortRecovery(escort);
			clearEscortPathRequest(escort);
			persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 0);
			return persistedMutation;
		}
		if (VillageMissionEscortNavigation.shouldWaitForFollowRestart(followDistanceSq, ESCORT_FOLLOW_START_DISTANCE,
				escort.func_70661_as().func_75500_f())) {
			persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 0);
			return persistedMutation;
		}
		// Stage 3 is the climb cooldown; once it has elapsed the escort returns to normal following.
		if (state.recoveryStage == 3
				&& gameTime >= escort.getPersistentData().func_74763_f("iceeramen_village_escort_climb_cooldown_until")) {
			escort.getPersistentData().func_82580_o("iceeramen_village_escort_climb_cooldown_until");
			persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 0);
		}
		BlockPos detourTarget = storedEscortDetour(escort);
		BlockPos movementTarget = detourTarget == null ? followTarget : detourTarget;
		boolean movementProgress = recordEscortMovementProgress(escort, movementTarget, state.recoveryStage == 2);
		// Only an improvement of more than 0.35 blocks over the best distance counts, so small
		// jitter never resets recovery.
		boolean anchorProgress = distance + 0.35 < state.bestDistance;
		// A missing or future progress tick reseeds the baseline at the current distance without
		// counting as progress.
		if (state.lastProgressTick > 0L && state.lastProgressTick <= gameTime) {
			if (movementProgress || anchorProgress) {
				double bestDistance = state.bestDistance;
				int recoveryStage = state.recoveryStage;
				if (anchorProgress) {
					bestDistance = distance;
					Path progressPath = escort.func_70661_as().func_75505_d();
					storeEscortMovementSample(escort, progressPath == null ? -1 : progressPath.func_75873_e());
				}
				// An active detour or climb (stage 2) keeps its stage even when the anchor gets
				// closer.
				if (anchorProgress && !hasStoredEscortDetour(escort) && recoveryStage != 2) {
					recoveryStage = 0;
				}
				persistedMutation |= updateEscortActorProgress(state, bestDistance, gameTime, recoveryStage);
				persistedMutation |= updateEscortLastProgress(instance, gameTime);
			}
		} else {
			persistedMutation |= updateEscortActorProgress(state, distance, gameTime, state.recoveryStage);
		}
		if (catchUp.tryCatchUp(followTarget)) {
			persistedMutation = true;
			return persistedMutation;
		}
		if (detourTarget != null) {
			double detourDistanceSq = escort.func_70092_e(detourTarget.func_177958_n() + 0.5,
					detourTarget.func_177956_o(), detourTarget.func_177952_p() + 0.5);
			long detourExpires = escort.getPersistentData().func_74763_f("iceeramen_village_escort_detour_expires");
			// 2.25 = 1.5². Only reaching the detour resets the stage; an expired detour leaves the
			// stage as it was.
			if (!VillageMissionEscortNavigation.shouldRetainDetour(true, gameTime, detourExpires, detourDistanceSq,
					ESCORT_DETOUR_ARRIVAL_DISTANCE_SQ)) {
				boolean arrived = detourDistanceSq <= ESCORT_DETOUR_ARRIVAL_DISTANCE_SQ;
				clearEscortDetour(escort);
				detourTarget = null;
				if (arrived) {
					persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 0);
				}
			}
		}
		BlockPos travelAnchor = detourTarget == null ? followTarget : detourTarget;
		BlockPos subtarget = escortSubtarget(world, escort, travelAnchor);
		Path activePath = escort.func_70661_as().func_75505_d();
		boolean precisionTraversal = state.recoveryStage != 0 || escortPathNeedsPrecision(escort, activePath);
		double guideSpeed = guide.func_233637_b_(Attributes.field_233821_d_);
		double movementSpeed = VillageMissionEscortNavigation.guideMovementMultiplier(distance, precisionTraversal,
				guideSpeed);
		double specialTraversalSpeed = escortSpecialTraversalSpeed(distance);
		// Speed is applied only to a path still in progress.
		if (activePath != null && !activePath.func_75879_b()) {
			escort.func_70661_as().func_75489_a(movementSpeed);
			markEscortSteering(escort);
		}
		boolean wallClimb = false;
		if (state.recoveryStage == 2) {
			long climbExpires = escort.getPersistentData().func_74763_f("iceeramen_village_escort_climb_expires");
			boolean recentClimbProgress = hasRecentEscortClimbProgress(escort, gameTime);
			// A climb that is still gaining height is extended by 160 ticks past its expiry.
			if (gameTime > climbExpires && recentClimbProgress) {
				climbExpires = gameTime + ESCORT_WALL_CLIMB_TICKS;
				escort.getPersistentData().func_74772_a("iceeramen_village_escort_climb_expires", climbExpires);
			}
			boolean climbExpired = climbExpires <= 0L || gameTime > climbExpires;
			if (!climbExpired) {
				wallClimb = ChakraClimbSystem.prioritizeNpcRouteWallClimbTowardPosition(escort, followX, followY,
						followZ, specialTraversalSpeed);
				if (wallClimb) {
					markEscortSteering(escort);
				}
			}
			if (!wallClimb) {
				boolean failedClimb = VillageMissionEscortNavigation.shouldCooldownWallClimb(climbExpired,
						recentClimbProgress);
				if (failedClimb) {
					ChakraClimbSystem.jumpNpcOffRouteWall(escort);
				}
				escort.getPersistentData().func_82580_o("iceeramen_village_escort_climb_expires");
				escort.getPersistentData().func_82580_o("iceeramen_village_escort_climb_max_y");
				escort.getPersistentData().func_82580_o("iceeramen_village_escort_climb_last_upward_tick");
				ChakraClimbSystem.clearNpcRouteWallClimb(escort);
				// A failed climb enters stage 3 with a 200-tick cooldown; the stage-3 check near
				// the top clears it once that time has passed.
				int recoveryStage = failedClimb ? 3 : 0;
				if (failedClimb) {
					escort.getPersistentData()
							.func_74772_a("iceeramen_village_escort_climb_cooldown_until", gameTime + ESCORT_FAILED_CLIMB_COOLDOWN_TICKS);
				}
				// This has to be checked before the assignment below, because the update call
				// after it compares against the stage already written and would not see this
				// change.
				if (state.recoveryStage != recoveryStage) {
					persistedMutation = true;
				}
				state.recoveryStage = failedClimb ? 3 : 0;
				persistedMutation |= updateEscortActorProgress(state, distance, gameTime, state.recoveryStage);
			}
		}
		boolean chakraMovement = wallClimb;
		if (!chakraMovement && subtarget != null) {
			ChakraClimbSystem.enableNpcRouteTraversal(escort);
			chakraMovement = ChakraWaterWalkSystem.prioritizeNpcWaterWalkTowardPosition(escort,
					subtarget.func_177958_n() + 0.5, subtarget.func_177956_o(), subtarget.func_177952_p() + 0.5,
					specialTraversalSpeed);
			if (chakraMovement) {
				markEscortSteering(escort);
			}
		}
		// Idle recovery runs only every 5th tick. A climb is tried first if the anchor is more
		// than 1.5 blocks higher, then a detour, then a climb at any height.
		if (!chakraMovement && subtarget == null && escort.func_70661_as().func_75500_f() && state.recoveryStage == 0
				&& gameTime % 5L == 0L) {
			if (followY - escort.func_226278_cu_() > ESCORT_CLIMB_FIRST_RISE
					&& startEscortWallClimb(escort, followX, followY, followZ, gameTime)) {
				persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 2);
				return persistedMutation;
			}
			BlockPos detour = startEscortDetour(world, escort, followTarget, gameTime);
			if (detour != null) {
				persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 1);
				return persistedMutation;
			}
			if (startEscortWallClimb(escort, followX, followY, followZ, gameTime)) {
				persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 2);
				return persistedMutation;
			}
		}
		// Sampled after the speed and chakra steps, so it reflects the navigator state those steps
		// left behind.
		boolean navigatorHadNoPath = escort.func_70661_as().func_75500_f();
		boolean requestMissingPath = VillageMissionEscortNavigation.shouldRequestPath(chakraMovement, subtarget != null,
				navigatorHadNoPath, gameTime);
		boolean refreshMovingTarget = VillageMissionEscortNavigation.shouldRefreshMovingTarget(chakraMovement,
				state.recoveryStage != 0 || hasStoredEscortDetour(escort), subtarget != null, navigatorHadNoPath,
				gameTime, escortPathRequestTick(escort), escortPathTargetMovementSquared(escort, followTarget),
				guideSpeed > 0.14 ? 4L : ESCORT_REPATH_INTERVAL_TICKS, ESCORT_REPATH_TARGET_MOVEMENT_SQ);
		if (requestMissingPath || refreshMovingTarget) {
			boolean pathStarted = startEscortPath(escort, subtarget, movementSpeed, true);
			if (!pathStarted && navigatorHadNoPath) {
				pathStarted = tryEscortStepDown(world, escort, subtarget);
			}
			// Recorded even when no path started, so the next retry waits for the refresh
			// interval.
			storeEscortPathRequest(escort, followTarget, gameTime);
			if (pathStarted) {
				markEscortSteering(escort);
			}
			if (!pathStarted && navigatorHadNoPath && !hasStoredEscortDetour(escort) && state.recoveryStage == 0) {
				if (followY - escort.func_226278_cu_() > ESCORT_CLIMB_FIRST_RISE
						&& startEscortWallClimb(escort, followX, followY, followZ, gameTime)) {
					persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 2);
					return persistedMutation;
				}
				BlockPos detour = startEscortDetour(world, escort, followTarget, gameTime);
				if (detour != null) {
					persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 1);
					return persistedMutation;
				}
				if (startEscortWallClimb(escort, followX, followY, followZ, gameTime)) {
					persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 2);
					return persistedMutation;
				}
			}
		}
		if (wallClimb) {
			return persistedMutation;
		}
		// Escalation starts only after 120 ticks without recorded progress.
		if (gameTime - state.lastProgressTick < ESCORT_STALL_TICKS) {
			return persistedMutation;
		}
		// No progress for a while: drop the current path and escalate recovery.
		escort.func_70661_as().func_75499_g();
		clearEscortPathRequest(escort);
		// During the climb cooldown (stage 3) a detour may still be tried, but the climb below is
		// skipped.
		if (state.recoveryStage == 0 || state.recoveryStage == 3) {
			BlockPos detour = startEscortDetour(world, escort, followTarget, gameTime);
			if (detour != null) {
				persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 1);
				return persistedMutation;
			}
		}
		if (state.recoveryStage != 3 && startEscortWallClimb(escort, followX, followY, followZ, gameTime)) {
			clearEscortDetour(escort);
			persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 2);
			return persistedMutation;
		}
		boolean retryStarted = state.recoveryStage == 0 && subtarget != null && (startEscortPath(escort, subtarget,
				escortMovementSpeed(distance, true), true) || tryEscortStepDown(world, escort, subtarget));
		if (!VillageMissionEscortNavigation.shouldNudgeAfterRetry(state.recoveryStage, retryStarted)) {
			if (retryStarted) {
				markEscortSteering(escort);
			}
			persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 1);
			return persistedMutation;
		}
		int recoveryStageBeforeNudge = state.recoveryStage;
		boolean nudged = nudgeEscortForward(world, escort, followTarget, distance, 1.0);
		if (nudged) {
			clearEscortRecovery(escort);
			persistedMutation |= updateEscortActorLocation(state, escort.func_226277_ct_(), escort.func_226278_cu_(),
					escort.func_226281_cx_(), world.func_234923_W_().func_240901_a_().toString());
		}
		// After a nudge, the best distance is measured from the new position so later progress
		// checks compare against it.
		double bestDistance = nudged ? Math.sqrt(escort.func_70092_e(followX, followY, followZ)) : distance;
		// A failed nudge during cooldown keeps stage 3; every other outcome returns to 0.
		int recoveryStage = recoveryStageBeforeNudge == 3 && !nudged ? 3 : 0;
		persistedMutation |= updateEscortActorProgress(state, bestDistance, gameTime, recoveryStage);
		persistedMutation |= updateEscortLastProgress(instance, gameTime);
		return persistedMutation;
	}

	/**
	 * Saved data is marked dirty only when this tick actually changed something.
	 */
	static void markEscortControllerChanges(VillageMissionSavedData data, boolean persistedMutation) {
		if (data != null && persistedMutation) {
			data.markDirty(VillageMissionSavedData.DirtyReason.ESCORT_CONTROLLER);
		}
	}

	static boolean updateEscortWaiting(VillageMissionInstance instance, boolean waiting) {
		if (instance != null && instance.escortWaitingForParticipants != waiting) {
			instance.escortWaitingForParticipants = waiting;
			return true;
		}
		return false;
	}

	static boolean updateEscortLastProgress(VillageMissionInstance instance, long gameTime) {
		if (instance != null && instance.lastEscortProgressTick != gameTime) {
			instance.lastEscortProgressTick = gameTime;
			return true;
		}
		return false;
	}

	static boolean updateEscortActorCheckpoint(VillageMissionInstance.MissionActorState state, int checkpoint) {
		if (state != null && state.checkpoint != checkpoint) {
			state.checkpoint = checkpoint;
			return true;
		}
		return false;
	}

	static boolean updateEscortActorProgress(VillageMissionInstance.MissionActorState state, double bestDistance,
			long lastProgressTick, int recoveryStage) {
		if (state == null)
			return false;
		boolean changed = false;
		// Raw bits are compared so a stored NaN matches a new NaN and does not report a change
		// every tick; 0.0 and -0.0 count as different.
		if (Double.doubleToRawLongBits(state.bestDistance) != Double.doubleToRawLongBits(bestDistance)) {
			state.bestDistance = bestDistance;
			changed = true;
		}
		if (state.lastProgressTick != lastProgressTick) {
			state.lastProgressTick = lastProgressTick;
			changed = true;
		}
		if (state.recoveryStage != recoveryStage) {
			state.recoveryStage = recoveryStage;
			changed = true;
		}
		return changed;
	}

	static boolean updateEscortActorLocation(VillageMissionInstance.MissionActorState state, double x, double y,
			double z, String dimension) {
		if (state == null)
			return false;
		boolean changed = false;
		if (Double.doubleToRawLongBits(state.x) != Double.doubleToRawLongBits(x)) {
			state.x = x;
			changed = true;
		}
		if (Double.doubleToRawLongBits(state.y) != Double.doubleToRawLongBits(y)) {
			state.y = y;
			changed = true;
		}
		if (Double.doubleToRawLongBits(state.z) != Double.doubleToRawLongBits(z)) {
			state.z = z;
			changed = true;
		}
		// A null dimension is stored as an empty string, so state.dimension never becomes null
		// here.
		String normalizedDimension = dimension == null ? "" : dimension;
		if (!normalizedDimension.equals(state.dimension)) {
			state.dimension = normalizedDimension;
			changed = true;
		}
		return changed;
	}

	private static boolean checkpointEncounterCleared(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ServerPlayerEntity leader,
			int checkpointIndex, boolean activate) {
		return (checkpointEncounterClearedResult(world, instance, objective, leader, checkpointIndex,
				activate, null, null) & 1) != 0;
	}

	private static boolean checkpointEncounterStarted(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, int checkpointIndex) {
		return VillageMissionSpawnRoster.checkpointStarted(instance, objective, checkpointIndex);
	}

	// Result bits: 1 = encounter cleared, 2 = saved state changed.
	private static int checkpointEncounterClearedResult(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ServerPlayerEntity leader,
			int checkpointIndex, boolean activate, List<ServerPlayerEntity> escortAmbushParticipants,
			VillageMissionSavedData escortControllerData) {
		if (!VillageMissionEncounterProfile.hasCheckpointEncounter(objective, checkpointIndex)) {
			// A checkpoint without an encounter counts as already cleared.
			return 1;
		}
		int count = VillageMissionEncounterProfile.attackerCount(instance.definition.rank, objective.type);
		VillageMissionDefinition.Point point = objective.route.get(checkpointIndex);
		if (!sameDimension(world, point)) {
			// If the point is in another dimension, the result is neither cleared nor changed.
			return 0;
		}
		BlockPos anchor = null;
		boolean cleared = true;
		boolean persistedMutation = false;
		boolean attemptedMaterialization = false;
		long gameTime = world.func_82737_E();
		for (int attackerIndex = 0; attackerIndex < count; attackerIndex++) {
			String actorKey = VillageMissionEncounterProfile.actorKey(objective, checkpointIndex, attackerIndex);
			ShinobiNpcTemplate template = VillageMissionEncounterProfile.template(instance.definition, objective, checkpointIndex, attackerIndex);
			VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
			if (state == null && activate) {
				state = instance.actorState(actorKey, objective.id, template.getId(), "hostile");
				persistedMutation = true;
			}
			if (state == null) {
				continue;
			}
			// The checkpoint is written every pass, but a change is flagged only if the value
			// differed.
			if (state.checkpoint != checkpointIndex) {
				persistedMutation = true;
			}
			state.checkpoint = checkpointIndex;
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD
					|| instance.isActorKilled(objective.id, actorKey)) {
				continue;
			}
			cleared = false;
			// Without activate, this only counts survivors; with it, an actor found in the world
			// needs no spawn.
			if (!activate || findActor(world, instance, actorKey, escortControllerData) != null) {
				continue;
			}
			boolean recoveryAttempt = state.lifecycle == VillageMissionInstance.ActorLifecycle.MISSING || state.spawnAttempts > 0;
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
				long missingSinceBefore = state.missingSinceTick;
				int missingChecksBefore = state.missingChecks;
				boolean replacementReady = missingReplacementReady(world, state, gameTime);
				persistedMutation |= state.missingSinceTick != missingSinceBefore
						|| state.missingChecks != missingChecksBefore;
				// An ACTIVE actor that cannot be found is replaced only when
				// missingReplacementReady allows it and it has not been seen in the last 40 ticks.
				if (!replacementReady || (state.lastSeenTick > 0 && state.lastSeenTick <= gameTime
						&& gameTime - state.lastSeenTick < CHECKPOINT_ACTOR_MISSING_CONFIRMATION_TICKS)) continue;
				VillageMissionMaterialization.markMissing(state, gameTime);
				persistedMutation = true;
				recoveryAttempt = true;
			}
			// At most one spawn is attempted per call, and only after the attempt has been
			// claimed.
			if (!VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(objective.id, actorKey), gameTime)
					|| attemptedMaterialization || !claimMaterializationAttempt(world, instance, actorKey)) {
				continue;
			}
			// The anchor is resolved once, on the first spawn that needs it; if resolution fails,
			// the raw route point is used.
			if (anchor == null) {
				anchor = objective.type == VillageMissionTypes.ObjectiveType.ESCORT
						? escortRouteAnchor(world, point)
						: resolvedRoutePoint(world, point, 4);
			}
			if (anchor == null) {
				anchor = new BlockPos(point.x, point.y, point.z);
			}
			// Health left from an earlier materialization is carried over, capped at the new
			// actor's max health. Zero or less means the new actor keeps its spawn health.
			float preservedHealth = state.health;
			attemptedMaterialization = true;
			VillageMissionMaterialization.beginAttempt(state, gameTime, CHECKPOINT_SPAWN_RETRY_TICKS);
			persistedMutation = true;
			ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult =
					spawnCheckpointActorWithFallback(world, instance, objective, leader, template, anchor, attackerIndex, recoveryAttempt, escortAmbushParticipants, actorKey, state.generation);
			ShinobiNpcEntity.CustomEntity npc = spawnResult.getActor();
			if (npc != null) {
				if (preservedHealth > 0.0F) {
					npc.func_70606_j(Math.min(npc.func_110138_aP(), preservedHealth));
				}
				npc.func_174805_g(true);
				registerActor(world, instance, npc, objective.id, actorKey, template.getId(), "hostile");
			} else {
				VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
				adjustRejectedMaterializationAttempt(state, spawnResult, gameTime);
			}
		}
		// When activating, the roster's remaining count decides; otherwise the loop's dead or
		// killed check does.
		boolean encounterCleared = activate ? VillageMissionSpawnRoster.checkpointRemaining(instance, objective, checkpointIndex) == 0 : cleared;
		return (encounterCleared ? 1 : 0) | (persistedMutation ? 2 : 0);
	}

	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnCheckpointActorWithFallback(ServerWorld world,
			VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity owner,
			ShinobiNpcTemplate template, BlockPos authoredAnchor, int attackerIndex, boolean recoveryAttempt,
			List<ServerPlayerEntity> escortAmbushParticipants, String actorKey, int generation) {
		int level = VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner);
		// Escort checkpoint attackers spawn in sight of a participant. Others take a fixed offset
		// around the anchor.
		if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
			return spawnEscortCheckpointActorInSight(world, instance, objective, owner, template, level, authoredAnchor, attackerIndex, escortAmbushParticipants, actorKey, generation);
		}
		BlockPos preferred = checkpointSpawnPosition(authoredAnchor, attackerIndex);
		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner
				.missionActorRequest(world, owner, template, level, "village_mission_route", instance.instanceId,
						objective.id, actorKey, "hostile", generation, true)
				.withAuthoredPosition(preferred)
				.withLocalSearch(authoredAnchor, 8)
				.withFallbackIndex(attackerIndex)
				.withAttemptOrdinal(spawnAttemptOrdinal(instance, actorKey))
				.withEligiblePendingTicks(instance.actorState(actorKey).eligiblePendingTicks);
		double activationRadius = objective.activationRadius;
		List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, authoredAnchor,
				activationRadius);
		// Visibility and player fallback apply only when a participant is within the activation
		// radius; the first one found is the fallback.
		if (!participants.isEmpty()) {
			request.withVisibilityParticipants(participants, authoredAnchor, activationRadius);
			request.withParticipantFallback(participants.get(0), authoredAnchor, activationRadius, attackerIndex);
		}
		return ShinobiEncounterSpawner.spawnMissionActorResult(request);
	}

	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnEscortCheckpointActorInSight(ServerWorld world,
			VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity owner,
			ShinobiNpcTemplate template, int level, BlockPos checkpointAnchor, int attackerIndex,
			List<ServerPlayerEntity> preferredParticipants, String actorKey, int generation) {
		List<ServerPlayerEntity> participants = preferredParticipants;
		if (participants == null) {
			// An objective with no actor key uses "escort".
			String escortKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
			ShinobiNpcEntity.CustomEntity escort = findActor(world, instance, escortKey);
			participants = eligibleEscortAmbushParticipants(world, instance, escort, checkpointAnchor,
					Math.max(18.0, objective.activationRadius));
		}
		// With nobody eligible, the spawn is deferred rather than placed out of anyone's sight.
		if (participants == null || participants.isEmpty())
			return ShinobiEncounterSpawner.deferredMissionActor(
					ShinobiEncounterSpawner.MissionActorPlacementOutcome.DEFERRED_NO_VISIBLE_POSITION,
					"no_eligible_visible_participant");
		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner
				.missionActorRequest(world, owner, template, level, "village_mission_route", instance.instanceId,
						objective.id, actorKey, "hostile", generation, true)
				.withFallbackIndex(attackerIndex).withAttemptOrdinal(spawnAttemptOrdinal(instance, actorKey))
				.withEligiblePendingTicks(instance.actorState(actorKey).eligiblePendingTicks);
		request.withVisibilityParticipants(participants, checkpointAnchor, Math.max(18.0, objective.activationRadius));
		// Rotates the in-sight target through the participants on each attempt: with three
		// participants, ordinal 1 picks index 0, 2 picks 1 and 4 wraps back to 0. floorMod keeps
		// an ordinal of 0 in range (index 2).
		int participantIndex = Math.floorMod(spawnAttemptOrdinal(instance, actorKey) - 1, participants.size());
		ServerPlayerEntity participant = participants.get(participantIndex);
		return ShinobiEncounterSpawner.spawnMissionAmbushActorInSightResult(request, participant);
	}

	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnEscortActorWithFallback(ServerWorld world,
			VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity owner,
			ShinobiNpcTemplate template, VillageMissionDefinition.Point routeStart, String actorKey, int generation) {
		// The route start must exist and be in this world's dimension.
		if (routeStart == null || !sameDimension(world, routeStart))
			return ShinobiEncounterSpawner.rejectedMissionActorRequirement("invalid_escort_route_start");
		int level = VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner);
		BlockPos authored = new BlockPos(routeStart.x, routeStart.y, routeStart.z);
		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner
				.missionActorRequest(world, owner, template, level, "village_mission_escort", instance.instanceId,
						objective.id, actorKey, "allied", generation, false)
				.withAuthoredPosition(authored)
				.withLocalSearch(authored, 8)
				.withFallbackIndex(0)
				.withAttemptOrdinal(spawnAttemptOrdinal(instance, actorKey))
				.withEligiblePendingTicks(instance.actorState(actorKey).eligiblePendingTicks);
		List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, authored,
				objective.activationRadius);
		if (!participants.isEmpty()) {
			request.withVisibilityParticipants(participants, authored, objective.activationRadius);
			request.withParticipantFallback(participants.get(0), authored, objective.activationRadius, 0);
		}
		return ShinobiEncounterSpawner.spawnMissionActorResult(request);
	}

	private static BlockPos checkpointSpawnPosition(BlockPos anchor, int attackerIndex) {
		int[][] offsets = {{3, 0}, {-3, 1}, {1, 3}, {-1, -3}};
		// A non-negative index cycles through four offsets: index 5 uses (-3, 1).
		int[] offset = offsets[attackerIndex % offsets.length];
		return anchor.func_177982_a(offset[0], 0, offset[1]);
	}

	private static BlockPos escortRouteAnchor(ServerWorld world, VillageMissionDefinition.Point point) {
		BlockPos authored = new BlockPos(point.x, point.y, point.z);
		// With the chunk not fully available, no search runs and selectRouteAnchor gets a null
		// resolved position.
		BlockPos resolved = VillageMissionChunkSafety.isFullChunkAvailable(world, authored)
				? ShinobiEncounterSpawner.findSafeMissionPosition(world, authored, 2)
				: null;
		return VillageMissionEscortNavigation.selectRouteAnchor(authored, resolved);
	}

	private static BlockPos escortSubtarget(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, BlockPos anchor) {
		// X and Z target the block centre; Y stays at the block floor as a feet height.
		double targetX = anchor.func_177958_n() + 0.5, targetY = anchor.func_177956_o(), targetZ = anchor.func_177952_p() + 0.5;
		double targetDistance = Math.sqrt(escort.func_70092_e(targetX, targetY, targetZ));
		// Near and loaded anchors are resolved directly, first in their own column and then by the
		// ring search. Otherwise the escort steps toward the anchor.
		if (targetDistance <= ESCORT_DIRECT_PATH_DISTANCE && VillageMissionChunkSafety.isFullChunkAvailable(world, anchor)) {
			BlockPos resolved = resolveEscortNavigationPosition(world, escort, anchor, true, ESCORT_NAVIGATION_VERTICAL_SEARCH, 0);
			if (resolved != null)
				return resolved;
			resolved = escortNavigationFooting(world, escort, anchor);
			if (resolved != null)
				return resolved;
		}
		// The projected step shrinks on each failure: 7, then 3.5, then 1.75 blocks.
		double maximumDistance = 7;
		for (int attempt = 0; attempt < ESCORT_SUBTARGET_ATTEMPTS; attempt++) {
			BlockPos requested = VillageMissionEscortNavigation.projectedStep(escort.func_226277_ct_(),
					escort.func_226278_cu_(), escort.func_226281_cx_(), targetX, targetY, targetZ, maximumDistance);
			BlockPos resolved = resolveEscortNavigationPosition(world, escort, requested, true, ESCORT_NAVIGATION_VERTICAL_SEARCH, 0);
			if (resolved != null)
				return resolved;
			maximumDistance *= .5;
		}
		return null;
	}

	private static BlockPos escortNavigationFooting(ServerWorld world, ShinobiNpcEntity.CustomEntity escort,
			BlockPos requested) {
		if (world == null || escort == null || requested == null)
			return null;
		// The centre column is tried first, then the rings. In each column, heights follow the
		// offset table, and a water surface beats a safe position at the candidate or one block
		// above.
		for (int ring = 0; ring <= 2; ring++)
			for (int offsetX = -ring; offsetX <= ring; offsetX++)
				for (int offsetZ = -ring; offsetZ <= ring; offsetZ++) {
					// Only the outer edge of each ring is tested, since inner columns were covered
					// by smaller rings: ring 1 adds 8 columns and ring 2 adds 16.
					if (ring > 0 && Math.abs(offsetX) != ring && Math.abs(offsetZ) != ring)
						continue;
					for (int offsetY : ESCORT_NAVIGATION_Y_OFFSETS) {
						BlockPos candidate = requested.func_177982_a(offsetX, offsetY, offsetZ);
						if (!VillageMissionChunkSafety.isFullChunkAvailable(world, candidate))
							continue;
						BlockPos waterSurface = ChakraWaterWalkSystem.findNpcWaterSurfaceFeetPosition(escort, candidate);
						if (waterSurface != null)
							return waterSurface;
						BlockPos safe = ShinobiEncounterSpawner.findSafeMissionPosition(world, candidate, 0);
						if (safe != null)
							return safe;
						safe = ShinobiEncounterSpawner.findSafeMissionPosition(world, candidate.func_177984_a(), 0);
						if (safe != null)
							return safe;
					}
				}
		return null;
	}

	/**
	 * Searches feet heights around the escort's current height in the projected column,
	 * preferring a water surface when allowed and otherwise a safe mission position.
	 */
	private static BlockPos resolveEscortNavigationPosition(ServerWorld world, ShinobiNpcEntity.CustomEntity escort,
			BlockPos projected, boolean allowWater, int verticalSearch, int horizontalSearch) {
		int currentFeetY = escort.func_233580_cy_().func_177956_o();
		return VillageMissionEscortNavigation.firstResolvedFeetY(currentFeetY, projected.func_177956_o(), verticalSearch, candidateY -> {
			BlockPos candidate = new BlockPos(projected.func_177958_n(), candidateY, projected.func_177952_p());
			if (allowWater) {
				BlockPos waterSurface = ChakraWaterWalkSystem.findNpcWaterSurfaceFeetPosition(escort, candidate);
				if (waterSurface != null) return waterSurface;
			}
			return ShinobiEncounterSpawner.findSafeMissionPosition(world, candidate, horizontalSearch);
		});
	}

	private static boolean startEscortPath(ShinobiNpcEntity.CustomEntity escort, BlockPos target, double speed,
			boolean allowUsefulPartial) {
		if (escort == null || target == null)
			return false;
		Path path = escort.func_70661_as().func_179680_a(target, 1);
		if (path == null)
			return false;
		boolean usable = path.func_224771_h();
		// A path that does not reach the target may still be accepted if its end brings the escort closer.
		if (!usable && allowUsefulPartial && path.func_75870_c() != null) {
			PathPoint endpoint = path.func_75870_c();
			double currentDistanceSq = escort.func_70092_e(target.func_177958_n() + .5, target.func_177956_o(), target.func_177952_p() + .5);
			// Endpoint offset from the target's centre, with the node also taken at its centre.
			double endpointX = endpoint.field_75839_a + .5 - (target.func_177958_n() + .5);
			double endpointY = endpoint.field_75837_b - target.func_177956_o();
			double endpointZ = endpoint.field_75838_c + .5 - (target.func_177952_p() + .5);
			usable = VillageMissionEscortNavigation.isUsefulPartialPath(currentDistanceSq,
					endpointX * endpointX + endpointY * endpointY + endpointZ * endpointZ, path.func_75874_d());
		}
		// Tricky path stretches cap the speed at 1.35; line 196 floors it at 0.1.
		double acceptedSpeed = escortPathNeedsPrecision(escort, path) ? Math.min(speed, ESCORT_SPECIAL_TRAVERSAL_SPEED_LIMIT) : speed;
		boolean accepted = usable && escort.func_70661_as().func_75484_a(path, Math.max(.1, acceptedSpeed));
		if (accepted) {
			// The movement sample restarts at the path's current index, so progress is measured
			// from this new path.
			storeEscortMovementSample(escort, path.func_75873_e());
			markEscortSteering(escort);
		}
		return accepted;
	}

	private static double escortMovementSpeed(double followDistance, boolean precisionTraversal) {
		// Normal escort speed never exceeds 2.5.
		return Math.min(ESCORT_MOVEMENT_SPEED_MULTIPLIER, VillageMissionEscortNavigation.adaptiveMovementMultiplier(followDistance, precisionTraversal));
	}

	private static double escortSpecialTraversalSpeed(double followDistance) {
		// Climbing and other special moves never exceed 1.35.
		return Math.min(ESCORT_SPECIAL_TRAVERSAL_SPEED_LIMIT, escortMovementSpeed(followDistance, true));
	}

	/**
	 * Whether the escort is blocked or the path around its current node changes height or turns,
	 * in which case the escort is slowed down.
	 */
	private static boolean escortPathNeedsPrecision(ShinobiNpcEntity.CustomEntity escort,
			Path path) {
		// A missing or finished path needs no slowing.
		if (escort == null || path == null || path.func_75879_b())
			return false;
		if (escort.field_70123_F)
			return true;
		int index = path.func_75873_e();
		// An index outside the path has no current node to inspect.
		if (index < 0 || index >= path.func_75874_d())
			return false;
		PathPoint current = path.func_75877_a(index);
		// The escort's feet block sits at a different height from the current node.
		if (Math.abs(current.field_75837_b - escort.func_233580_cy_().func_177956_o()) > 0)
			return true;
		PathPoint next = index + 1 < path.func_75874_d()
				? path.func_75877_a(index + 1) : null;
		if (next != null && next.field_75837_b != current.field_75837_b)
			return true;
		PathPoint previous = index > 0
				? path.func_75877_a(index - 1) : null;
		if (previous != null && next != null && escortPathTurns(previous, current, next))
			return true;
		// Also looks two nodes ahead, so the escort slows before a height change or turn reaches
		// the current node.
		PathPoint afterNext = index + 2 < path.func_75874_d()
				? path.func_75877_a(index + 2) : null;
		return next != null && afterNext != null && (afterNext.field_75837_b != next.field_75837_b
				|| escortPathTurns(current, next, afterNext));
	}

	private static boolean escortPathTurns(PathPoint previous, PathPoint current, PathPoint next) {
		double firstX = current.field_75839_a - previous.field_75839_a;
		double firstZ = current.field_75838_c - previous.field_75838_c;
		double secondX = next.field_75839_a - current.field_75839_a;
		double secondZ = next.field_75838_c - current.field_75838_c;
		double firstLengthSq = firstX * firstX + firstZ * firstZ;
		double secondLengthSq = secondX * secondX + secondZ * secondZ;
		// A zero-length step, such as a repeated node, has no direction and never counts as a
		// turn.
		if (firstLengthSq < 1.0E-6 || secondLengthSq < 1.0E-6)
			return false;
		double dot = firstX * secondX + firstZ * secondZ;
		// Counts as a turn when the cosine of the angle between the two horizontal steps is below
		// 0.8 (about 37 degrees). Straight steps (1,0),(1,0) give dot 1 against 0.8, so no turn;
		// (1,0),(1,1) give dot 1 against about 1.13, so a turn.
		return dot < Math.sqrt(firstLengthSq * secondLengthSq) * 0.8;
	}

	private static BlockPos startEscortDetour(ServerWorld world, ShinobiNpcEntity.CustomEntity escort,
			BlockPos routeAnchor, long gameTime) {
		if (world == null || escort == null || routeAnchor == null)
			return null;
		BlockPos[] candidates = VillageMissionEscortNavigation.lateralDetourCandidates(escort.func_226277_ct_(),
				escort.func_226278_cu_(), escort.func_226281_cx_(), routeAnchor.func_177958_n() + .5,
				routeAnchor.func_177952_p() + .5, ESCORT_DETOUR_FORWARD_DISTANCE, 3.5, 6.0);
		BlockPos detour = VillageMissionEscortNavigation.firstResolvedDetour(candidates, requested -> {
			if (!VillageMissionChunkSafety.isFullChunkAvailable(world, requested))
				return null;
			BlockPos resolved = resolveEscortNavigationPosition(world, escort, requested, true, 3, 0);
			if (resolved == null)
				return null;
			// A water-surface detour is kept without a path being started; a land detour counts
			// only if its path is accepted.
			boolean waterTarget = ChakraWaterWalkSystem.findNpcWaterSurfaceFeetPosition(escort, resolved) != null;
			double detourDistance = Math.sqrt(escort.func_70092_e(resolved.func_177958_n() + .5, resolved.func_177956_o(),
					resolved.func_177952_p() + .5));
			if (!waterTarget && !startEscortPath(escort, resolved,
					escortMovementSpeed(detourDistance, true), false))
				return null;
			return resolved;
		});
		if (detour != null)
			storeEscortDetour(escort, detour, gameTime + ESCORT_DETOUR_TICKS);
		return detour;
	}

	/**
	 * Starts a chakra wall climb toward the target and records the climb state in the
	 * escort's persistent data.
	 */
	private static boolean startEscortWallClimb(ShinobiNpcEntity.CustomEntity escort, double targetX, double targetY, double targetZ, long gameTime) {
		double targetDistance = Math.sqrt(escort.func_70092_e(targetX, targetY, targetZ));
		boolean started = ChakraClimbSystem.prioritizeNpcRouteWallClimbTowardPosition(escort, targetX, targetY,
				targetZ, escortSpecialTraversalSpeed(targetDistance));
		if (started) {
			// The climb expires after 160 ticks. The height and tick stored here seed the
			// climb-progress check.
			escort.getPersistentData().func_74772_a("iceeramen_village_escort_climb_expires", gameTime + ESCORT_WALL_CLIMB_TICKS);
			escort.getPersistentData().func_74780_a("iceeramen_village_escort_climb_max_y", escort.func_226278_cu_());
			escort.getPersistentData().func_74772_a("iceeramen_village_escort_climb_last_upward_tick", gameTime);
			// Index -1 because a climb does not follow a path.
			storeEscortMovementSample(escort, -1);
			markEscortSteering(escort);
		}
		return started;
	}

	private static boolean hasRecentEscortClimbProgress(ShinobiNpcEntity.CustomEntity escort, long gameTime) {
		CompoundNBT data = escort.getPersistentData();
		double maximumY = data.func_74764_b("iceeramen_village_escort_climb_max_y")
				? data.func_74769_h("iceeramen_village_escort_climb_max_y") : escort.func_226278_cu_();
		// Only a rise of at least 0.35 above the highest recorded height counts as climbing.
		if (escort.func_226278_cu_() >= maximumY + 0.35D) {
			data.func_74780_a("iceeramen_village_escort_climb_max_y", escort.func_226278_cu_());
			data.func_74772_a("iceeramen_village_escort_climb_last_upward_tick", gameTime);
		}
		// Progress is recent when the last rise was within 40 ticks. With no recorded rise, the
		// answer is false.
		return data.func_74764_b("iceeramen_village_escort_climb_last_upward_tick")
				&& gameTime - data.func_74763_f("iceeramen_village_escort_climb_last_upward_tick") <= ESCORT_RECENT_CLIMB_PROGRESS_TICKS;
	}

	private static void storeEscortDetour(ShinobiNpcEntity.CustomEntity escort, BlockPos target, long expiresAt) {
		if (escort == null || target == null)
			return;
		CompoundNBT data = escort.getPersistentData();
		data.func_74757_a("iceeramen_village_escort_detour_active", true);
		data.func_74772_a("iceeramen_village_escort_detour_target", target.func_218275_a());
		data.func_74772_a("iceeramen_village_escort_detour_expires", expiresAt);
		Path path = escort.func_70661_as().func_75505_d();
		// The sample restarts here so detour progress is measured from its start.
		storeEscortMovementSample(escort, path == null ? -1 : path.func_75873_e());
	}

	private static BlockPos storedEscortDetour(ShinobiNpcEntity.CustomEntity escort) {
		if (escort == null)
			return null;
		CompoundNBT data = escort.getPersistentData();
		if (!data.func_74767_n("iceeramen_village_escort_detour_active"))
			return null;
		if (!data.func_74764_b("iceeramen_village_escort_detour_target")
				|| !data.func_74764_b("iceeramen_village_escort_detour_expires")) {
			clearEscortDetour(escort);
			return null;
		}
		return BlockPos.func_218283_e(data.func_74763_f("iceeramen_village_escort_detour_target"));
	}

	private static boolean hasStoredEscortDetour(ShinobiNpcEntity.CustomEntity escort) {
		return storedEscortDetour(escort) != null;
	}

	private static void clearEscortDetour(ShinobiNpcEntity.CustomEntity escort) {
		if (escort == null)
			return;
		CompoundNBT data = escort.getPersistentData();
		data.func_82580_o("iceeramen_village_escort_detour_active");
		data.func_82580_o("iceeramen_village_escort_detour_target");
		data.func_82580_o("iceeramen_village_escort_detour_expires");
	}

	private static boolean recordEscortMovementProgress(ShinobiNpcEntity.CustomEntity escort,
			BlockPos movementTarget, boolean wallClimbing) {
		CompoundNBT data = escort.getPersistentData();
		Path path = escort.func_70661_as().func_75505_d();
		int pathIndex = path == null ? -1 : path.func_75873_e();
		// The first call only takes a sample and reports no progress.
		if (!data.func_74767_n("iceeramen_village_escort_sample_active")) {
			storeEscortMovementSample(escort, pathIndex);
			return false;
		}
		double dx = escort.func_226277_ct_() - data.func_74769_h("iceeramen_village_escort_sample_x");
		double dy = escort.func_226278_cu_() - data.func_74769_h("iceeramen_village_escort_sample_y");
		double dz = escort.func_226281_cx_() - data.func_74769_h("iceeramen_village_escort_sample_z");
		double displacementSq = dx * dx + dy * dy + dz * dz;
		// dy squared of at least 0.25 with dy positive means a rise of at least half a block.
		boolean climbedUp = wallClimbing && dy * dy >= .25 && dy > 0;
		boolean pathProgress = VillageMissionEscortNavigation.madePathProgress(
				data.func_74762_e("iceeramen_village_escort_sample_path_index"), pathIndex, displacementSq, ESCORT_MOVEMENT_PROGRESS_DISTANCE_SQ);
		boolean approachProgress = false;
		if (movementTarget != null) {
			double targetX = movementTarget.func_177958_n() + .5, targetY = movementTarget.func_177956_o(), targetZ = movementTarget.func_177952_p() + .5;
			double previousX = data.func_74769_h("iceeramen_village_escort_sample_x") - targetX;
			double previousY = data.func_74769_h("iceeramen_village_escort_sample_y") - targetY;
			double previousZ = data.func_74769_h("iceeramen_village_escort_sample_z") - targetZ;
			double currentX = escort.func_226277_ct_() - targetX;
			double currentY = escort.func_226278_cu_() - targetY;
			double currentZ = escort.func_226281_cx_() - targetZ;
			approachProgress = VillageMissionEscortNavigation.madeNetApproachProgress(displacementSq,
					previousX * previousX + previousY * previousY + previousZ * previousZ,
					currentX * currentX + currentY * currentY + currentZ * currentZ, ESCORT_MOVEMENT_PROGRESS_DISTANCE_SQ, .2);
		}
		boolean progressed = climbedUp || pathProgress || approachProgress;
		// The sample moves only on progress, so small moves add up against the old sample until
		// one passes a threshold.
		if (progressed)
			storeEscortMovementSample(escort, pathIndex);
		return progressed;
	}

	private static void storeEscortMovementSample(ShinobiNpcEntity.CustomEntity escort, int pathIndex) {
		CompoundNBT data = escort.getPersistentData();
		data.func_74757_a("iceeramen_village_escort_sample_active", true);
		data.func_74780_a("iceeramen_village_escort_sample_x", escort.func_226277_ct_());
		data.func_74780_a("iceeramen_village_escort_sample_y", escort.func_226278_cu_());
		data.func_74780_a("iceeramen_village_escort_sample_z", escort.func_226281_cx_());
		data.func_74768_a("iceeramen_village_escort_sample_path_index", pathIndex);
	}

	/**
	 * Drops detour, wall-climb, climb timing and stuck-sample state together, so a later recovery
	 * starts from scratch.
	 */
	private static void clearEscortRecovery(ShinobiNpcEntity.CustomEntity escort)
	{
		if (escort == null)
			return;
		clearEscortDetour(escort);
		ChakraClimbSystem.clearNpcRouteWallClimb(escort);
		CompoundNBT data = escort.getPersistentData();
		data.func_82580_o("iceeramen_village_escort_climb_expires");
		data.func_82580_o("iceeramen_village_escort_climb_max_y");
		data.func_82580_o("iceeramen_village_escort_climb_last_upward_tick");
		data.func_82580_o("iceeramen_village_escort_climb_cooldown_until");
		data.func_82580_o("iceeramen_village_escort_sample_active");
		data.func_82580_o("iceeramen_village_escort_sample_x");
		data.func_82580_o("iceeramen_village_escort_sample_y");
		data.func_82580_o("iceeramen_village_escort_sample_z");
		data.func_82580_o("iceeramen_village_escort_sample_path_index");
	}

	private static ServerPlayerEntity escortGuide(ServerWorld world, VillageMissionInstance instance, ShinobiNpcEntity.CustomEntity escort)
	{
		if (world == null || instance == null || escort == null)
			return null;
		CompoundNBT persistent = escort.getPersistentData();
		// A stored guide that is no longer an active participant is dropped together with its
		// slot, so the replacement guide assigns a fresh one.
		if (persistent.func_186855_b("iceeramen_village_escort_guide"))
		{
			ServerPlayerEntity current = activeEscortParticipant(world, instance, persistent.func_186857_a("iceeramen_village_escort_guide"));
			if (current != null)
				return current;
			persistent.func_82580_o("iceeramen_village_escort_guide");
			persistent.func_82580_o("iceeramen_village_escort_formation_slot");
		}

		// The owner is preferred as guide. Otherwise the nearest active participant is used.
		ServerPlayerEntity selected = activeEscortParticipant(world, instance, escort.getOwnerUUID());
		if (selected == null)
			selected = nearestActiveParticipant(world, instance, escort.func_233580_cy_());
		if (selected != null)
			bindEscortGuide(escort, selected);
		return selected;
	}

	private static ServerPlayerEntity activeEscortParticipant(ServerWorld world, VillageMissionInstance instance, UUID playerId)
	{
		if (world == null || instance == null || playerId == null)
			return null;
		VillageMissionInstance.Participant participant = instance.participants.get(playerId);
		if (participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
			return null;
		ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(playerId);
		// Only a player in this world who is not removed, alive and not a spectator counts.
		return player != null && player.field_70170_p == world && ! player.field_70128_L && player.func_70089_S() && ! player.func_175149_v() ? player : null;
	}

	private static void bindEscortGuide(ShinobiNpcEntity.CustomEntity escort, ServerPlayerEntity guide)
	{
		if (escort == null || guide == null)
			return;
		CompoundNBT persistent = escort.getPersistentData();
		UUID guideId = guide.func_110124_au();
		// Rebinding the same guide does nothing, so calling this every tick does not keep stopping
		// the escort.
		if (persistent.func_186855_b("iceeramen_village_escort_guide") && guideId.equals(persistent.func_186857_a("iceeramen_village_escort_guide")))
			return;

		// Heading, slot and path target belong to the previous guide and are cleared once the
		// guide changes.
		stopEscortMovement(escort, true);
		persistent.func_186854_a("iceeramen_village_escort_guide", guideId);
		persistent.func_82580_o("iceeramen_village_escort_formation_slot");
		persistent.func_82580_o("iceeramen_village_escort_heading_active");
		persistent.func_82580_o("iceeramen_village_escort_heading_x");
		persistent.func_82580_o("iceeramen_village_escort_heading_z");
		clearEscortPathRequest(escort);
	}

	private static BlockPos escortFormationAnchor(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, ServerPlayerEntity guide)
	{
		CompoundNBT persistent = escort.getPersistentData();
		Vector3d guideMotion = guide.func_213322_ci();
		double headingX = guideMotion.field_72450_a;
		double headingZ = guideMotion.field_72449_c;
		double headingLengthSq = headingX * headingX + headingZ * headingZ;

		// Keep the last stored heading while the guide is nearly stopped.
		if (headingLengthSq < 0.0025 && persistent.func_74767_n("iceeramen_village_escort_heading_active"))
		{
			headingX = persistent.func_74769_h("iceeramen_village_escort_heading_x");
			headingZ = persistent.func_74769_h("iceeramen_village_escort_heading_z");
			headingLengthSq = headingX * headingX + headingZ * headingZ;
		}
		// The heading comes from the first usable source in this order: guide motion, stored
		// heading, escort-to-guide direction, guide look vector, UUID angle. Each later source
		// runs only if the earlier one is non-finite or nearly zero.
		if (! Double.isFinite(headingLengthSq) || headingLengthSq < 1.0e-6D)
		{
			headingX = guide.func_226277_ct_() - escort.func_226277_ct_();
			headingZ = guide.func_226281_cx_() - escort.func_226281_cx_();
			headingLengthSq = headingX * headingX + headingZ * headingZ;
		}
		if (! Double.isFinite(headingLengthSq) || headingLengthSq < 1.0e-6D)
		{
			Vector3d look = guide.func_70040_Z();
			headingX = look.field_72450_a;
			headingZ = look.field_72449_c;
			headingLengthSq = headingX * headingX + headingZ * headingZ;
		}
		if (! Double.isFinite(headingLengthSq) || headingLengthSq < 1.0e-6D)
		{
			// Last-resort heading from the escort's own UUID. floorMod keeps it in 0..6282, so the
			// angle is 0 to 6.282 radians, nearly a full turn, and stays the same every tick for
			// that escort. For example, bits congruent to 3142 give 3.142 rad, a heading of about
			// (-1, 0).
			double angle = Math.floorMod(escort.func_110124_au().getLeastSignificantBits(), 6283L) / 1000.0D;
			headingX = Math.cos(angle);
			headingZ = Math.sin(angle);
			headingLengthSq = 1.0D;
		}

		// Every branch leaves headingLengthSq at least 1e-6 and finite, so this division is always
		// defined.
		double inverseLength = 1.0D / Math.sqrt(headingLengthSq);
		headingX *= inverseLength;
		headingZ *= inverseLength;
		persistent.func_74757_a("iceeramen_village_escort_heading_active", true);
		persistent.func_74780_a("iceeramen_village_escort_heading_x", headingX);
		persistent.func_74780_a("iceeramen_village_escort_heading_z", headingZ);

		int slot = escortFormationSlot(world, escort, guide);
		int lane = VillageMissionEscortNavigation.formationLane(slot);
		int row = VillageMissionEscortNavigation.formationRow(slot);
		// The trailing distance depends on the formation row. Lanes sit 1.80 apart sideways.
		double trailingDistance = VillageMissionEscortNavigation.formationTrailingDistance(ESCORT_FORMATION_TRAILING_DISTANCE, row, ESCORT_FORMATION_ROW_SPACING);
		return VillageMissionEscortNavigation.formationAnchor(
				guide.func_226277_ct_(), guide.func_226278_cu_(), guide.func_226281_cx_(),
				headingX, headingZ, lane, trailingDistance, ESCORT_FORMATION_LATERAL_SPACING);
	}

	/**
	 * Slots are settled over every escort sharing this guide, in UUID order, so each caller sees
	 * the same result. An escort keeps a stored slot unless an earlier escort already claimed it.
	 * Missing or duplicate slots get the lowest free number. For example, stored slots 0, 0, 2
	 * become 0, 1, 2.
	 */
	private static int escortFormationSlot(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, ServerPlayerEntity guide)
	{
		if (world == null || escort == null || guide == null)
			return 0;
		UUID guideId = guide.func_110124_au();
		AxisAlignedBB search = guide.func_174813_aQ().func_186662_g(ESCORT_FORMATION_ROSTER_RADIUS);
		List<ShinobiNpcEntity.CustomEntity> escorts =
				world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, search, entity -> sharesEscortGuide(entity, guideId));
		// The escort is counted even if it lies outside the 128-block search box or fails the
		// guide filter, so it always ends up with a slot written.
		if (! escorts.contains(escort))
			escorts.add(escort);
		escorts.sort((left, right) -> left.func_110124_au().compareTo(right.func_110124_au()));

		Set<Integer> claimed = new HashSet<>();
		for (ShinobiNpcEntity.CustomEntity candidate : escorts)
		{
			CompoundNBT persistent = candidate.getPersistentData();
			int slot = persistent.func_74764_b("iceeramen_village_escort_formation_slot") ? persistent.func_74762_e("iceeramen_village_escort_formation_slot") : -1;
			if (slot < 0 || ! claimed.add(slot))
			{
				slot = 0;
				while (claimed.contains(slot))
					slot++;
				persistent.func_74768_a("iceeramen_village_escort_formation_slot", slot);
				claimed.add(slot);
			}
		}
		return Math.max(0, escort.getPersistentData().func_74762_e("iceeramen_village_escort_formation_slot"));
	}

	private static boolean sharesEscortGuide(ShinobiNpcEntity.CustomEntity escort, UUID guideId)
	{
		if (escort == null || guideId == null || escort.field_70128_L || ! escort.func_70089_S() || ! escort.isVillageMissionEscortControlled())
			return false;
		CompoundNBT persistent = escort.getPersistentData();
		UUID assignedGuide = persistent.func_186855_b("iceeramen_village_escort_guide")
				? persistent.func_186857_a("iceeramen_village_escort_guide") : escort.getOwnerUUID();
		return guideId.equals(assignedGuide);
	}

	private static double escortPathTargetMovementSquared(ShinobiNpcEntity.CustomEntity escort, BlockPos target)
	{
		if (escort == null || target == null)
			return 0.0D;
		CompoundNBT persistent = escort.getPersistentData();
		// With no earlier target, MAX_VALUE makes any new target look far away, so a path is
		// requested. Null input reports no movement.
		if (! persistent.func_74764_b("iceeramen_village_escort_path_target"))
			return Double.MAX_VALUE;
		BlockPos previous = BlockPos.func_218283_e(persistent.func_74763_f("iceeramen_village_escort_path_target"));
		return previous.func_177951_i(target);
	}

	private static long escortPathRequestTick(ShinobiNpcEntity.CustomEntity escort)
	{
		// A missing key reads as 0, and negative stored ticks are clamped to 0.
		return escort == null ? 0L : Math.max(0L, escort.getPersistentData().func_74763_f("iceeramen_village_escort_path_request_tick"));
	}

	private static void storeEscortPathRequest(ShinobiNpcEntity.CustomEntity escort, BlockPos target, long gameTime)
	{
		if (escort == null || target == null)
			return;
		CompoundNBT persistent = escort.getPersistentData();
		persistent.func_74772_a("iceeramen_village_escort_path_target", target.func_218275_a());
		persistent.func_74772_a("iceeramen_village_escort_path_request_tick", Math.max(0L, gameTime));
	}

	private static void clearEscortPathRequest(ShinobiNpcEntity.CustomEntity escort)
	{
		if (escort == null)
			return;
		CompoundNBT persistent = escort.getPersistentData();
		persistent.func_82580_o("iceeramen_village_escort_path_target");
		persistent.func_82580_o("iceeramen_village_escort_path_request_tick");
	}

	private static void markEscortSteering(ShinobiNpcEntity.CustomEntity escort)
	{
		if (escort != null)
			escort.getPersistentData().func_74757_a("iceeramen_village_escort_steering_active", true);
	}

	private static void stopEscortMovement(ShinobiNpcEntity.CustomEntity escort, boolean brakeHorizontalMotion)
	{
		if (escort == null)
			return;
		CompoundNBT persistent = escort.getPersistentData();
		// This is read before the navigation and steering flag are cleared below. Reversing the
		// order would always make it false.
		boolean controllerOwnedMotion = persistent.func_74767_n("iceeramen_village_escort_steering_active")
				|| ! escort.func_70661_as().func_75500_f();
		escort.func_70661_as().func_75499_g();
		persistent.func_82580_o("iceeramen_village_escort_steering_active");
		if (controllerOwnedMotion)
		{
			escort.func_70605_aq().func_75642_a(
					escort.func_226277_ct_(), escort.func_226278_cu_(), escort.func_226281_cx_(), 0.0D);
			escort.func_70659_e(0.0F);
			escort.func_191989_p(0.0F);
		}
		if (! brakeHorizontalMotion)
			return;

		Vector3d motion = escort.func_213322_ci();
		double horizontalSpeedSq = motion.field_72450_a * motion.field_72450_a + motion.field_72449_c * motion.field_72449_c;
		// No braking when the escort is already still. Also no braking when this controller did
		// not own the motion and the escort moves faster than 0.2 blocks per tick, so outside
		// pushes such as knockback keep their speed.
		if (horizontalSpeedSq <= 1.0e-6D || (! controllerOwnedMotion && horizontalSpeedSq > ESCORT_PASSIVE_COLLISION_BRAKE_SPEED_SQ))
			return;
		// Zero horizontal motion, keeping only the vertical component.
		escort.func_213293_j(0.0D, motion.field_72448_b, 0.0D);
		// Marks the changed motion so it is sent to clients.
		escort.field_70133_I = true;
	}

	private static void clearEscortFollowState(ShinobiNpcEntity.CustomEntity escort)
	{
		if (escort == null)
			return;
		CompoundNBT persistent = escort.getPersistentData();
		persistent.func_82580_o("iceeramen_village_escort_guide");
		persistent.func_82580_o("iceeramen_village_escort_formation_slot");
		persistent.func_82580_o("iceeramen_village_escort_heading_active");
		persistent.func_82580_o("iceeramen_village_escort_heading_x");
		persistent.func_82580_o("iceeramen_village_escort_heading_z");
		persistent.func_82580_o("iceeramen_village_escort_steering_active");
		clearEscortPathRequest(escort);
	}

	/**
	 * Each retained NPC that is neither dead nor killed for this objective is re-registered if it
	 * is found. If it is not found, a replacement is spawned only once it has been missing long
	 * enough and an attempt is allowed.
	 */
	private static void reconcileRetainedObjectiveRoster(
			ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity leader)
	{
		if (world == null || instance == null || objective == null || leader == null)
			return;
		for (VillageMissionSpawnRoster.Requirement requirement
				: VillageMissionSpawnRoster.potentialRequirements(instance.definition, objective))
		{
			if (requirement.kind != VillageMissionSpawnRoster.Kind.RETAINED_NPC)
				continue;
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(requirement.templateId);
			if (template == null)
				continue;
			VillageMissionInstance.MissionActorState state = instance.actorState(requirement.key);
			if ((state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)
					|| instance.isActorKilled(objective.id, requirement.key))
			{
				continue;
			}

			ShinobiNpcEntity.CustomEntity existing = findActor(world, instance, requirement.key);
			if (existing != null)
			{
				registerActor(world, instance, existing, objective.id, requirement.key, requirement.templateId, requirement.role);
				continue;
			}

			state = instance.actorState(requirement.key, objective.id, requirement.templateId, requirement.role);
			long gameTime = world.func_82737_E();
			// An ACTIVE actor that is not found is left alone until missingReplacementReady allows
			// a replacement. Only then is it marked missing.
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE && ! missingReplacementReady(world, state, gameTime))
				continue;
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE)
				VillageMissionMaterialization.markMissing(state, gameTime);
			if (! VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(objective.id, requirement.key), gameTime))
				continue;
			BlockPos authored = retainedRecoveryAnchor(world, instance, objective, state, leader);
			// The anchor is checked before the attempt is claimed, so a null anchor uses up no
			// claim.
			if (authored == null || ! claimMaterializationAttempt(world, instance, requirement.key))
				continue;
			// Health is captured before the attempt is recorded. It is reapplied only when
			// positive, capped at the new actor's maximum.
			float preservedHealth = state.health;
			VillageMissionMaterialization.beginAttempt(state, gameTime, MATERIALIZATION_RETRY_TICKS);

			boolean hostile = "hostile".equals(requirement.role);
			// floorMod keeps the index in 0..7 even for a negative hashCode. For example, -3 gives
			// 5. It also stays the same for the same key.
			int fallbackIndex = Math.floorMod(requirement.key.hashCode(), 8);
			ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(
					world, leader, template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition, leader),
					"village_mission_retained", instance.instanceId, objective.id, requirement.key,
					requirement.role, state.generation, hostile)
					.withAuthoredPosition(authored).withLocalSearch(authored, 8).withFallbackIndex(fallbackIndex)
					.withAttemptOrdinal(Math.max(1, state.spawnAttempts))
					.withEligiblePendingTicks(state.eligiblePendingTicks);
			BlockPos activationAnchor = currentObjectiveAnchor(objective, instance.routeIndex, authored);
			List<ServerPlayerEntity> participants = activeParticipantsWithin(
					world, instance, activationAnchor, objective.activationRadius);
			if (! participants.isEmpty())
			{
				request.withVisibilityParticipants(participants, activationAnchor, objective.activationRadius);
				request.withParticipantFallback(
						participants.get(0), activationAnchor, objective.activationRadius, fallbackIndex);
			}
			ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult =
					ShinobiEncounterSpawner.spawnMissionActorResult(request);
			ShinobiNpcEntity.CustomEntity spawned = spawnResult.getActor();
			if (spawned == null)
			{
				VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
				adjustRejectedMaterializationAttempt(state, spawnResult, gameTime);
				continue;
			}
			if (preservedHealth > 0.0F)
				spawned.func_70606_j(Math.min(spawned.func_110138_aP(), preservedHealth));
			registerActor(world, instance, spawned, objective.id, requirement.key, requirement.templateId, requirement.role);
		}
	}

	private static BlockPos retainedRecoveryAnchor(
			ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
			VillageMissionInstance.MissionActorState state, ServerPlayerEntity leader)
	{
		// Anchor priority: the actor's last finite position in this dimension, then the current
		// route point clamped to the route, then the leader if alive here, else null.
		String dimension = world.func_234923_W_().func_240901_a_().toString();
		if (dimension.equals(state.dimension) && Double.isFinite(state.x)
				&& Double.isFinite(state.y) && Double.isFinite(state.z))
		{
			return new BlockPos(state.x, state.y, state.z);
		}
		if (! objective.route.isEmpty())
		{
			int index = Math.max(0, Math.min(instance.routeIndex, objective.route.size() - 1));
			VillageMissionDefinition.Point point = objective.route.get(index);
			if (sameDimension(world, point))
				return new BlockPos(point.x, point.y, point.z);
		}
		return leader.field_70170_p == world && leader.func_70089_S() && ! leader.field_70128_L
				? leader.func_233580_cy_() : null;
	}

	private static BlockPos currentObjectiveAnchor(
			VillageMissionDefinition.Objective objective, int routeIndex, BlockPos fallback)
	{
		if (objective == null || objective.route.isEmpty())
			return fallback;
		// These objective types anchor to the last route point, whatever routeIndex says.
		if (objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
				|| objective.type == VillageMissionTypes.ObjectiveType.DEFEND
				|| objective.type == VillageMissionTypes.ObjectiveType.CAPTURE)
		{
			routeIndex = objective.route.size() - 1;
		}
		VillageMissionDefinition.Point point =
				objective.route.get(Math.max(0, Math.min(routeIndex, objective.route.size() - 1)));
		return new BlockPos(point.x, point.y, point.z);
	}

	private static boolean tryEscortStepDown(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, BlockPos target)
	{
		// A step down is tried only when the target is at least 0.35 below the escort's feet. A
		// horizontal gap under 0.1 gives no usable direction.
		if (world == null || escort == null || target == null || target.func_177956_o() >= escort.func_226278_cu_() - 0.35D)
			return false;
		double deltaX = target.func_177958_n() + 0.5D - escort.func_226277_ct_();
		double deltaZ = target.func_177952_p() + 0.5D - escort.func_226281_cx_();
		double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
		if (horizontal < 0.10D)
			return false;
		double directionX = deltaX / horizontal;
		double directionZ = deltaZ / horizontal;
		// Probes 0.9 blocks ahead, then one and then two blocks down.
		BlockPos forward = new BlockPos(escort.func_226277_ct_() + directionX * 0.90D,
				escort.func_226278_cu_(), escort.func_226281_cx_() + directionZ * 0.90D);
		for (int drop = 1; drop <= 2; drop++)
		{
			BlockPos landing = forward.func_177979_c(drop);
			BlockPos safe = ShinobiEncounterSpawner.findSafeMissionPosition(world, landing, 0);
			if (safe == null)
				continue;
			double landingDistance = Math.sqrt(escort.func_70092_e(safe.func_177958_n() + 0.5D, safe.func_177956_o(),
					safe.func_177952_p() + 0.5D));
			if (startEscortPath(escort, safe, escortMovementSpeed(landingDistance, true), false))
			{
				Vector3d motion = escort.func_213322_ci();
				// A small forward push of 0.13 with downward motion of at least 0.04 starts the
				// drop off the ledge.
				escort.func_213293_j(directionX * 0.13D, Math.min(motion.field_72448_b, -0.04D), directionZ * 0.13D);
				escort.field_70133_I = true;
				return true;
			}
		}
		return false;
	}

	private static boolean nudgeEscortForward(ServerWorld world, ShinobiNpcEntity.CustomEntity escort,
			BlockPos anchor, double distance, double stoppingDistance)
	{
		// The advance is the distance left after the stopping distance (at least 0.75) and a 0.5
		// margin, capped at 3. Distance 5 with stop 1 gives 3. Distance 2 with stop 1 gives 0.5,
		// which is rejected.
		double advance = Math.min(3.0D, distance - Math.max(0.75D, stoppingDistance) - 0.5D);
		if (advance <= 0.5D || distance <= 0.01D)
			return false;

		double targetX = anchor.func_177958_n() + 0.5D;
		double targetY = anchor.func_177956_o();
		double targetZ = anchor.func_177952_p() + 0.5D;
		BlockPos requested = VillageMissionEscortNavigation.projectedStep(
				escort.func_226277_ct_(), escort.func_226278_cu_(), escort.func_226281_cx_(),
				targetX, targetY, targetZ, advance);
		int currentFeetY = escort.func_233580_cy_().func_177956_o();
		// The requested feet height stays within one block of the current feet.
		requested = new BlockPos(requested.func_177958_n(),
				VillageMissionEscortNavigation.clampRecoveryFeetY(currentFeetY, requested.func_177956_o(), 1),
				requested.func_177952_p());
		BlockPos safe = resolveEscortNavigationPosition(world, escort, requested, false, 1, 1);
		if (safe == null)
			return false;
		if (! VillageMissionEscortNavigation.isRecoveryHeightAllowed(currentFeetY, safe.func_177956_o(), 1))
			return false;
		double before = escort.func_70092_e(targetX, targetY, targetZ);
		double afterX = safe.func_177958_n() + 0.5D;
		double afterY = safe.func_177956_o();
		double afterZ = safe.func_177952_p() + 0.5D;
		double after = (afterX - targetX) * (afterX - targetX)
				+ (afterY - targetY) * (afterY - targetY)
				+ (afterZ - targetZ) * (afterZ - targetZ);
		// Both values are squared distances. The step must bring the escort at least 0.25 closer
		// to the target, or it is refused.
		if (after >= before - 0.25D)
			return false;

		double recoveryDistance = Math.sqrt(escort.func_70092_e(afterX, afterY, afterZ));
		if (startEscortPath(escort, safe, escortMovementSpeed(recoveryDistance, true), true))
			return true;
		// Fall back to stepping down a ledge when no path could be started.
		return tryEscortStepDown(world, escort, safe);
	}

	private static void ensureEscortActor(ServerWorld world, VillageMissionSavedData data, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity leader) {

		// Blank actor keys share the key "escort". Missing template and role are filled in on
		// existing state without overwriting set values.
		String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
		VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
		if (state == null) {
			state = instance.actorState(actorKey, objective.id, objective.templateId, "allied");
		} else {
			if (state.templateId.isEmpty()) {
				state.templateId = objective.templateId;
			}
			if (state.role.isEmpty()) {
				state.role = "allied";
			}
		}
		// A dead or killed escort fails the whole mission.
		if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || instance.isActorKilled(objective.id, actorKey)) {
			resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
			return;
		}
		ShinobiNpcEntity.CustomEntity escort = findActor(world, instance, actorKey);
		// A new spawn is tried only when no entity is found and the state is not ACTIVE.
		if (escort == null && state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE) {
			initializeObjective(world, instance, leader);
		}
	}

	private static void initializeObjective(ServerWorld world, VillageMissionInstance instance, ServerPlayerEntity leader) {

		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective == null) {
			return;
		}
		if (objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE || objective.type == VillageMissionTypes.ObjectiveType.DEFEND) {
			if (!objective.route.isEmpty()) {
				VillageMissionDefinition.Point activation = objective.route.get(objective.route.size() - 1);
				// Combat objectives with a route activate only when a participant is near the last
				// route point in this dimension.
				if (!sameDimension(world, activation) || !participantNearRoutePoint(world, instance, activation, objective.activationRadius)) {
					return;
				}
			}
			if (!objective.actors.isEmpty()) {
				if (spawnActorSpecs(world, instance, leader, objective)) {
					instance.objectiveActivated = true;
					instance.waveSpawned = true;
					int spawnLimit = VillageMissionDifficulty.spawnLimit(objective, instance.objectiveProgress);
					// Split waves start at wave 1 when the spawn limit is below the target, e.g.
					// limit 3 of 6. When the limit covers the whole target they jump straight to
					// 2; without split waves it is always 1.
					instance.wave = VillageMissionDifficulty.usesSplitWaves(objective) ? spawnLimit < objective.target ? 1 : 2 : 1;
				}
				return;
			}
			int spawnLimit = VillageMissionDifficulty.spawnLimit(objective, instance.objectiveProgress);
			boolean materialized = false;
			for (int index = 0; index < spawnLimit; index++) {
				ShinobiNpcTemplate template = VillageMissionEncounterProfile.combatTemplate(instance.definition, objective, index);
				String actorKey = objective.id + "_hostile_" + (index + 1);
				VillageMissionInstance.MissionActorState state = instance.actorState(actorKey, objective.id, template.getId(), "hostile");
				if (findActor(world, instance, actorKey) != null) {
					materialized = true;
				} else if (VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(objective.id, actorKey), world.func_82737_E()) && claimMaterializationAttempt(world, instance, actorKey)) {
					// Health is read before beginAttempt. A positive value carries over to the new
					// entity, capped by func_110138_aP.
					float preservedHealth = state.health;
					VillageMissionMaterialization.beginAttempt(state, world.func_82737_E(), MATERIALIZATION_RETRY_TICKS);
					ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult = spawnCombatActor(world, instance, leader, objective, template, index, actorKey, state.generation);
					ShinobiNpcEntity.CustomEntity npc = spawnResult.getActor();
					if (npc != null) {
						if (preservedHealth > 0.0F) {
							npc.func_70606_j(Math.min(npc.func_110138_aP(), preservedHealth));
						}
						registerActor(world, instance, npc, objective.id, actorKey, template.getId(), "hostile");
						materialized = true;
					} else {
						VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
						adjustRejectedMaterializationAttempt(state, spawnResult, world.func_82737_E());
					}
					break;
				}
			}
			if (materialized) {
				instance.objectiveActivated = true;
				instance.waveSpawned = true;
				instance.wave = VillageMissionDifficulty.usesSplitWaves(objective) ? spawnLimit < objective.target ? 1 : 2 : 1;
			}
		} else if (objective.type == VillageMissionTypes.ObjectiveType.INTERACT || objective.type == VillageMissionTypes.ObjectiveType.DELIVER) {
			if (!objective.route.isEmpty()) {
				VillageMissionDefinition.Point destination = objective.route.get(objective.route.size() - 1);
				if (sameDimension(world, destination) && participantNearRoutePoint(world, instance, destination, objective.activationRadius)) {
					// The interaction target is withheld until the checkpoint encounter at the
					// destination is cleared.
					if (!finalInteractionCheckpointEncounterCleared(world, instance, objective, leader, true)) {
						deactivateInteractionTarget(world, instance, objective);
						return;
					}
					ensureInteractionTarget(world, instance, objective, leader, destination);
				}
			}
		} else if (objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
			instance.objectiveActivated = true;
		} else if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
			String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(objective.templateId);
			if (template == null) {
				return;
			}
			VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
			if (state == null) {
				state = instance.actorState(actorKey, objective.id, template.getId(), "allied");
			} else {
				if (state.templateId.isEmpty()) {
					state.templateId = template.getId();
				}
				if (state.role.isEmpty()) {
					state.role = "allied";
				}
			}
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
				return;
			}
			ShinobiNpcEntity.CustomEntity existing = findActor(world, instance, actorKey);
			if (existing != null) {
				configureMissionEscort(instance, objective, existing);
				registerActor(world, instance, existing, objective.id, actorKey, template.getId(), "allied");
				instance.objectiveActivated = true;
				return;
			}
			// An ACTIVE state with no entity found is not respawned here, and an escort without a
			// route is never spawned.
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE || objective.route.isEmpty()) {
				return;
			}
			// The route index is clamped to the last point, e.g. index 5 on a 3-point route uses
			// point 2.
			VillageMissionDefinition.Point start = objective.route.get(Math.min(instance.routeIndex, objective.route.size() - 1));
			if (!sameDimension(world, start)) {
				return;
			}
			if (!participantNearRoutePoint(world, instance, start, objective.activationRadius)) {
				return;
			}
			if (!VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(objective.id, actorKey), world.func_82737_E())) {
				return;
			}
			if (!claimMaterializationAttempt(world, instance, actorKey)) {
				return;
			}
			float preservedHealth = state.health;
			VillageMissionMaterialization.beginAttempt(state, world.func_82737_E(), MATERIALIZATION_RETRY_TICKS);
			ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult = spawnEscortActorWithFallback(world, instance, objective, leader, template, start, actorKey, state.generation);
			ShinobiNpcEntity.CustomEntity npc = spawnResult.getActor();
			if (npc != null) {
				if (preservedHealth > 0.0F) {
					npc.func_70606_j(Math.min(npc.func_110138_aP(), preservedHealth));
				}
				configureMissionEscort(instance, objective, npc);
				registerActor(world, instance, npc, objective.id, actorKey, template.getId(), "allied");
				instance.objectiveActivated = true;
			} else {
				VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
				adjustRejectedMaterializationAttempt(state, spawnResult, world.func_82737_E());
			}
		}
	}

	private static void advance(ServerWorld world, VillageMissionSavedData data, VillageMissionInstance instance, ServerPlayerEntity leader) {

		VillageMissionDefinition.Objective completed = instance.currentObjective();
		VillageMissionInteractionService.cancelInstance(instance.instanceId);
		// Actors are removed using the completed objective, so this must run before the index
		// moves on.
		removeObjectiveActors(world, instance, completed);
		instance.objectiveIndex++;
		materializationTickState(world).selectedActors.remove(instance.instanceId);
		instance.objectiveProgress = 0;
		instance.routeIndex = 0;
		instance.wave = 0;
		instance.materializationCursor = 0;
		instance.waveSpawned = false;
		instance.objectiveActivated = false;
		instance.lastEscortProgressTick = 0L;
		instance.escortWaitingForParticipants = false;
		// Moving past the last objective settles the mission as a success.
		if (instance.objectiveIndex >= instance.definition.objectives.size()) {
			resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.SUCCESS);
			return;
		}
		VillageMissionDefinition.Objective next = instance.currentObjective();
		// The roster is reconciled against the next objective before materialization is queued for
		// it.
		reconcileRetainedObjectiveRoster(world, instance, next, leader);
		syncCarriedScrollVisual(instance, world.func_73046_m());
		queueMaterialization(instance);
		sync(instance, world.func_73046_m());
	}

	private static void resolve(VillageMissionInstance instance, VillageMissionSavedData data, MinecraftServer server, VillageMissionTypes.Outcome outcome) {

		resolve(instance, data, server, outcome, true);
	}

	private static void resolve(VillageMissionInstance instance, VillageMissionSavedData data, MinecraftServer server, VillageMissionTypes.Outcome outcome, boolean fishingRewardEligible) {

		VillageMissionDefinition.Objective settlementObjective = instance == null ? null : instance.currentObjective();
		boolean retryableProcurement = false;
		if (settlementObjective != null && settlementObjective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
			// For turn-ins, a durable commit forces SUCCESS. If the turn-in is only prepared, or a
			// SUCCESS outcome has no durable commit yet, nothing is settled and the call returns
			// with the state unchanged.
			if (procurementCommitIsDurable(instance, data, server)) {
				outcome = VillageMissionTypes.Outcome.SUCCESS;
				retryableProcurement = true;
			} else if (instance.hasPreparedTurnIn() || outcome == VillageMissionTypes.Outcome.SUCCESS) {
				return;
			}
			fishingRewardEligible = outcome == VillageMissionTypes.Outcome.SUCCESS;
		}
		// Together with setting REWARDING straight after, this keeps a second call from rewarding
		// again. A durable procurement commit is the only case that may re-enter from REWARDING,
		// so it can retry.
		if (instance.isTerminal() || (instance.state == VillageMissionTypes.MissionState.REWARDING && !retryableProcurement)) {
			return;
		}
		instance.state = VillageMissionTypes.MissionState.REWARDING;
		try {
		long now = System.currentTimeMillis();
		boolean success = outcome == VillageMissionTypes.Outcome.SUCCESS;
		VillageMissionTypes.VillageId scoringVillage = VillageMissionTypes.VillageId.parse(instance.winnerVillage);
		if (scoringVillage == null) {
			scoringVillage = instance.definition.village;
		}
		if (!instance.villagePointsLocked) {
			lockVillagePoints(data, instance, scoringVillage);
		}
		// SUCCESS pays all locked points, PARTIAL half and DRAW 35%, rounded, e.g. 40 locked gives
		// 20 or 14; any other outcome pays 0.
		long awardedPoints = outcome == VillageMissionTypes.Outcome.SUCCESS ? instance.lockedVillagePoints : outcome == VillageMissionTypes.Outcome.PARTIAL ? Math.round(instance.lockedVillagePoints * 0.5) : outcome == VillageMissionTypes.Outcome.DRAW ? Math.round(instance.lockedVillagePoints * 0.35) : 0L;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			int repeats = data.completionCount(participant.playerId, instance.definition.id.toString());
			// On a success with a named winner, a participant from any other village is scored as
			// PARTIAL.
			VillageMissionTypes.Outcome personalOutcome =
					success && !instance.winnerVillage.isEmpty()
							&& !instance.winnerVillage.equals(participant.village)
							? VillageMissionTypes.Outcome.PARTIAL : outcome;
			boolean contributionQualified = qualifiesForRyo(instance, participant);
			long ryoReward = prepareRyoReward(data, instance, participant, personalOutcome, repeats,
					contributionQualified, now);
			FishingMissionRewardService.prepareReward(server, data, instance.instanceId,
					participant.playerId, instance.definition.id.toString(), instance.definition.rank,
					personalOutcome, repeats,
					fishingRewardEligible && (!instance.definition.liveEvent || contributionQualified), now);
			if (contributionQualified) {
				recordCompletionOnce(data, instance, participant, personalOutcome, now);
			}
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(participant.playerId);
			if (player == null) {
				continue;
			}
			FishingMissionRewardService.reconcilePending(player, data);
			// For live events only qualified contributors are paid; otherwise everyone except
			// party helpers is paid. Players who are offline skip this step, but their ryo,
			// fishing reward and completion were already prepared above.
			if (((!instance.definition.liveEvent && !isPartyHelper(instance, participant))
					|| contributionQualified)
					&& !participant.rewarded) {
				grantPersonalReward(player, data, instance, participant, personalOutcome, repeats, ryoReward);
				participant.rewarded = true;
			}
			participant.state = success ? VillageMissionTypes.ParticipantState.COMPLETED : participant.state;
		}
		String scoreReceipt = instance.instanceId + ":score";
		// The score receipt keeps a retried settlement from adding village points twice.
		if (awardedPoints > 0L && data.beginReceiptMutation(scoreReceipt)) {
			data.addScore(scoringVillage, awardedPoints, success);
			if (success) {
				data.incrementDefinitionVolume(scoringVillage, instance.definition.id.toString());
			}
			data.completeReceiptMutation(scoreReceipt);
		}
		if (success && !instance.definition.successFlag.isEmpty()) {
			data.setLoreFlag(instance.definition.successFlag, true);
		}
		// PARTIAL and DRAW also end as COMPLETED; only FAILURE ends as FAILED.
		instance.state = success ? VillageMissionTypes.MissionState.COMPLETED : outcome == VillageMissionTypes.Outcome.FAILURE ? VillageMissionTypes.MissionState.FAILED : VillageMissionTypes.MissionState.COMPLETED;
		cleanup(instance, server);
		data.release(instance);
		syncCarriedScrollVisual(instance, server);
		consumeOwnerOffer(data, instance);
		updateEventOutcome(data, instance, outcome);
		data.func_76185_a();
		sync(instance, server);
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(participant.playerId);
			if (player != null) {
				player.func_146105_b(new StringTextComponent("Village contribution: " + awardedPoints + " point" + (awardedPoints == 1L ? "" : "s") + "."), false);
			}
		}
		returnParticipants(instance, server);
		refreshVisibility(instance, server);
		} catch (RuntimeException exception) {
			// Only a retryable procurement settlement swallows the error; it parks the mission in
			// RECOVERING. Any other failure propagates and leaves the state at REWARDING.
			if (!retryableProcurement) throw exception;
			deferFailedResolution(instance, data, true);
		}
	}

	static void deferFailedResolution(VillageMissionInstance instance, VillageMissionSavedData data,
			boolean retryableProcurement) {
		// This is a no-op for null arguments, non-retryable settlements, or missions that are
		// already terminal.
		if (instance == null || data == null || !retryableProcurement || instance.isTerminal()) return;
		instance.state = VillageMissionTypes.MissionState.RECOVERING;
		data.func_76185_a();
	}

	private static void grantPersonalReward(ServerPlayerEntity player, VillageMissionSavedData data, VillageMissionInstance instance, VillageMissionInstance.Participant participant, VillageMissionTypes.Outcome outcome, int repeats, long ryoReward) {

		grantPersonalReward(player, data, instance, participant, outcome, repeats, ryoReward, true);
	}

	private static void grantPersonalReward(ServerPlayerEntity player, VillageMissionSavedData data, VillageMissionInstance instance, VillageMissionInstance.Participant participant, VillageMissionTypes.Outcome outcome, int repeats, long ryoReward, boolean notifyPlayer) {

		double outcomeMultiplier = outcome == VillageMissionTypes.Outcome.SUCCESS ? 1.0 : outcome == VillageMissionTypes.Outcome.PARTIAL ? 0.5 : outcome == VillageMissionTypes.Outcome.DRAW ? 0.35 : 0.0;
		String receipt = instance.instanceId + ":" + player.func_110124_au();
		CompoundNBT persistent = player.getPersistentData();
		CompoundNBT receipts = persistent.func_74775_l("village_mission_reward_receipts");
		persistent.func_218657_a("village_mission_reward_receipts", receipts);
		if (outcomeMultiplier > 0.0) {
			double xp = calculatePersonalMissionXpReward(player, data, instance, outcome);
			boolean committedProcurementReward = instance.hasCommittedTurnIn()
					&& player.func_110124_au().equals(instance.getTurnInOwnerId());
			// The turn-in owner's XP is boosted and then passed through the locked value kept in
			// saved data, and that locked value is what gets granted.
			if (committedProcurementReward) {
				xp = XpBoostService.applyMultiplier(player, xp);
				xp = data.lockTurnInPlayerXpReward(instance.getTurnInReceipt(), instance,
						player.func_110124_au(), xp);
			}
			if (!receipts.func_74767_n(receipt + ":xp")) {
				String granting = receipt + ":xp:granting";
				// A leftover granting marker means an earlier grant may have been interrupted midway.
				if (receipts.func_74767_n(granting)) {
					throw new IllegalStateException("Mission XP has an uncertain prior grant attempt.");
				}
				receipts.func_74757_a(granting, true);
				if (committedProcurementReward) {
					ProgressionSystem.addRawExperience(player, xp);
				} else {
					RewardGrantService.grantExperience(player, xp);
				}
				receipts.func_74757_a(receipt + ":xp", true);
				receipts.func_82580_o(granting);
			}
		}
		String standingReceipt = receipt + ":standing";
		// Standing is rounded after scaling, e.g. 15 standing at DRAW gives 5.25, so 5.
		if (outcomeMultiplier > 0.0 && data.beginReceiptMutation(standingReceipt)) {
			data.addStanding(player.func_110124_au(), player.func_146103_bH().getName(), instance.definition.village, (int) Math.round(instance.definition.standingReward * outcomeMultiplier));
			data.completeReceiptMutation(standingReceipt);
		}
		// Completion is recorded when ryo was never prepared or the player qualified, so an
		// unqualified prepared reward records nothing here.
		if (!participant.ryoRewardPrepared || participant.ryoQualified) {
			recordCompletionOnce(data, instance, participant, outcome, System.currentTimeMillis());
		}
		persistent.func_218657_a("village_mission_reward_receipts", receipts);
		if (notifyPlayer) {
			player.func_146105_b(new StringTextComponent((outcome == VillageMissionTypes.Outcome.SUCCESS ? "Mission complete: " : "Mission concluded: ") + instance.definition.title + " | Ryo: " + ryoReward), false);
		}
	}

	private static double calculatePersonalMissionXpReward(
			ServerPlayerEntity player, VillageMissionSavedData data,
			VillageMissionInstance instance, VillageMissionTypes.Outcome outcome) {
		double outcomeMultiplier = outcome == VillageMissionTypes.Outcome.SUCCESS ? 1.0
				: outcome == VillageMissionTypes.Outcome.PARTIAL ? 0.5
				: outcome == VillageMissionTypes.Outcome.DRAW ? 0.35 : 0.0;
		if (outcomeMultiplier <= 0.0) return 0.0;
		// Level is floored at 1. The previous-cycle bonus applies only when the player's village
		// is the mission's village.
		int level = Math.max(1, ProgressionSystem.getLevel(player));
		Membership membership = membership(player, true);
		double cycleBonus = membership.village == instance.definition.village
				? data.previousCycleXpBonus(instance.definition.village, membership.kage) : 0.0;
		return calculateMissionXpReward(level, instance.definition.xpFraction, outcomeMultiplier,
				cycleBonus);
	}

	private static void lockProcurementPlayerXpReward(ServerPlayerEntity player, VillageMissionSavedData data,
			VillageMissionInstance instance, VillageMissionTypes.Outcome outcome) {
		// This matches the turn-in owner path in grantPersonalReward: the boost is applied, then
		// the value is locked.
		double baseXp = calculatePersonalMissionXpReward(player, data, instance, outcome);
		double creditedXp = XpBoostService.applyMultiplier(player, baseXp);
		data.lockTurnInPlayerXpReward(instance.getTurnInReceipt(), instance,
				player.func_110124_au(), creditedXp);
	}

	static long requiredRyoActiveTicks(VillageMissionInstance instance) {
		if (instance == null) return Long.MAX_VALUE;
		// The required time is a quarter of the mission's active ticks, clamped to 100..1200, e.g.
		// 2000 gives 500 and 8000 gives 1200. A null instance gives Long.MAX_VALUE, which can
		// never be met.
		return Math.min(1200L, Math.max(100L, instance.activeTicks / 4L));
	}

	static boolean qualifiesForRyo(VillageMissionInstance instance,
			VillageMissionInstance.Participant participant) {
		// A player qualifies either as the owner of a committed turn-in, or with enough active
		// ticks plus at least one meaningful action.
		return instance != null && participant != null && (instance.hasCommittedTurnIn()
				&& participant.playerId.equals(instance.getTurnInOwnerId())
				|| participant.activeTicks >= requiredRyoActiveTicks(instance)
				&& participant.meaningfulActions > 0);
	}

	private static long prepareRyoReward(VillageMissionSavedData data, VillageMissionInstance instance,
			VillageMissionInstance.Participant participant, VillageMissionTypes.Outcome outcome,
			int repeats, boolean qualified, long now) {
		// The reward is frozen on the first call: later calls reuse the stored qualification,
		// repeats, outcome and amount, even if the arguments differ.
		if (!participant.ryoRewardPrepared) {
			participant.ryoRewardPrepared = true;
			participant.ryoQualified = qualified;
			participant.ryoPriorRepeats = Math.max(0, repeats);
			participant.ryoOutcome = outcome.name();
			participant.ryoRewardReceipt = VillageMissionRyoPolicy.receipt(instance.instanceId,
					participant.playerId);
			participant.finalRyoReward = qualified ? VillageMissionRyoPolicy.calculateFinalReward(
					instance.lockedRyoReward, outcome, repeats) : 0L;
		}
		// The enqueue runs on every call with a positive amount, always under the same receipt. A
		// stored outcome name that does not parse falls back to the outcome passed in.
		if (participant.finalRyoReward > 0L) {
			VillageMissionTypes.Outcome preparedOutcome;
			try {
				preparedOutcome = VillageMissionTypes.Outcome.valueOf(participant.ryoOutcome);
			} catch (RuntimeException ignored) {
				preparedOutcome = outcome;
			}
			data.enqueueRyoReward(participant.ryoRewardReceipt, instance.instanceId,
					participant.playerId, instance.definition.id.toString(), preparedOutcome,
					participant.ryoPriorRepeats, participant.finalRyoReward, now);
		}
		return participant.finalRyoReward;
	}

   /**
    * Records a completion at most once per participant per instance, and only for outcomes whose
    * ryo factor is above zero. The receipt key is "instanceId:playerId:completion". The summons
    * hook fires only for the call that opened the receipt, so repeated calls do not re-announce.
    */
   private static void recordCompletionOnce(VillageMissionSavedData data, VillageMissionInstance instance, VillageMissionInstance.Participant participant, VillageMissionTypes.Outcome outcome, long now) {
      if (!(VillageMissionRyoPolicy.outcomeFactor(outcome) <= 0.0)) {
         String receipt = instance.instanceId + ":" + participant.playerId + ":completion";
         // The receipt is opened before the write and closed after it. The completion count and
         // the receipt then move together.
         if (data.beginReceiptMutation(receipt)) {
            data.recordCompletion(participant.playerId, instance.definition.id.toString(), now);
            data.completeReceiptMutation(receipt);
            ChronicleSummons.onDutyCompleted(participant.playerId, instance.definition.rank, instance.definition.id.toString());
         }
      }
   }

   static double calculateMissionXpReward(int level, double xpFraction, double outcomeMultiplier, double cycleBonusFraction) {
      // NaN, infinite or negative inputs are rejected with IllegalArgumentException before any
      // arithmetic runs.
      if (Double.isFinite(xpFraction) && !(xpFraction < 0.0)) {
         if (Double.isFinite(outcomeMultiplier) && !(outcomeMultiplier < 0.0)) {
            if (Double.isFinite(cycleBonusFraction) && !(cycleBonusFraction < 0.0)) {
               // The reward is doubled on top of the other factors. Example: if getXpForLevel
               // returns 1000, with fraction 0.05, multiplier 1.0 and bonus 0.1, the result is
               // 1000 × 0.05 × 1.0 × 1.1 × 2 = 110.
               double rawReward = ProgressionSystem.getXpForLevel(level) * xpFraction * outcomeMultiplier * (1.0 + cycleBonusFraction) * VILLAGE_MISSION_XP_REWARD_MULTIPLIER;
               // The bound is Long.MAX_VALUE as a double. Above it Math.round would saturate
               // silently, so the method throws instead.
               if (!Double.isFinite(rawReward) || rawReward > 9.223372036854776E18) {
                  throw new IllegalStateException("Mission XP reward overflowed for level " + level + ".");
               } else {
                  // Rounds to a whole number but keeps the double type, so callers and NBT carry
                  // an integral double.
                  return (double)Math.round(rawReward);
               }
            } else {
               throw new IllegalArgumentException("Mission XP cycle bonus must be finite and non-negative: " + cycleBonusFraction);
            }
         } else {
            throw new IllegalArgumentException("Mission XP outcome multiplier must be finite and non-negative: " + outcomeMultiplier);
         }
      } else {
         throw new IllegalArgumentException("Mission XP fraction must be finite and non-negative: " + xpFraction);
      }
   }

   static String missionXpLabel(int level) {
      // From level 100 upward the reward is labelled as Mastery XP.
      return level >= 100 ? " Mastery XP + " : " XP + ";
   }

   static String formatMissionXpReward(double reward) {
      if (Double.isFinite(reward) && !(reward < 0.0)) {
         // Display rounds half up, so 110.5 shows as "111".
         return Long.toString(Math.round(reward));
      } else {
         throw new IllegalArgumentException("Mission XP display requires a finite non-negative reward: " + reward);
      }
   }

   private static void consumeOwnerOffer(VillageMissionSavedData data, VillageMissionInstance instance) {
      // Live events never draw from the deck. The owner is whichever participant the map yields
      // first.
      if (data != null && instance != null && !instance.definition.liveEvent && !instance.participants.isEmpty()) {
         UUID ownerId = instance.participants.keySet().iterator().next();
         VillageMissionDeckService.consume(data, ownerId, instance.definition);
      }
   }

   /**
    * Builds one board row for a definition. Only a non-terminal active instance of the same
    * definition counts as current. Otherwise the first objective is shown, so the definition must
    * have at least one objective.
    */
   private static CompoundNBT entry(ServerPlayerEntity player, VillageMissionSavedData data, VillageMissionDefinition definition, VillageMissionInstance active) {
      boolean current = active != null && !active.isTerminal() && active.definition.id.equals(definition.id);
      VillageMissionDefinition.Objective shown = current && active.currentObjective() != null ? active.currentObjective() : definition.objectives.get(0);
      boolean procurement = definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT;
      int target = progressTarget(shown);
      // Turn-in progress is recounted from the inventory on every render. Other objectives use the
      // stored tracker value.
      int progress = current
         ? (
            shown.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
               ? inventoryProgress(player, shown)
               : active.objectiveProgress
         )
         : 0;
      // Rendering the board writes the recount back onto the active instance, so its stored
      // progress follows the inventory.
      if (current && shown.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
         active.objectiveProgress = progress;
      }

      CompoundNBT tag = new CompoundNBT();
      tag.func_74778_a("id", definition.id.toString());
      tag.func_74778_a("instance_id", current ? active.instanceId.toString() : "");
      tag.func_74778_a("title", definition.title);
      tag.func_74778_a("description", definition.briefing);
      tag.func_74778_a("tier", definition.rank.name() + "-Rank");
      tag.func_74778_a("village", definition.village.displayName());
      tag.func_74778_a("category", definition.category.name());
      tag.func_74778_a("scope", definition.scope.name());
      tag.func_74778_a("offer_family", definition.offerFamily.name());
      tag.func_74778_a("levelRange", "Lv " + definition.minimumLevel + "+");
      tag.func_74778_a("levelLockText", eligibilityReason(player, data, definition));
      tag.func_74757_a("procurement", procurement);
      tag.func_74757_a("active", current);
      // These three flags are always false in this row.
      tag.func_74757_a("completed", false);
      tag.func_74757_a("completeReady", false);
      tag.func_74757_a("daily", false);
      tag.func_74757_a("pvp", definition.category == VillageMissionTypes.MissionCategory.PVP);
      // Despite the key name, this reflects every eligibility check, not only level.
      tag.func_74757_a("levelLocked", !eligible(player, data, definition));
      // Set when another unfinished mission already occupies the slot.
      tag.func_74757_a("activeSlotLocked", active != null && !current && !active.isTerminal());
      tag.func_74768_a("target", target);
      tag.func_74768_a("progress", progress);
      tag.func_74778_a("category_label", procurement ? "PROCUREMENT" : definition.category.name());
      ChronicleDutyOrders.Pick storyOrder = ChronicleDutyOrders.orderedPick(player.func_110124_au(), definition.id.toString());
      tag.func_74757_a("story_order", storyOrder != null);
      if (storyOrder != null) {
         tag.func_74778_a("story_order_theme", storyOrder.theme);
         // Story orders replace the description written above with a marked copy.
         tag.func_74778_a("description", ChronicleDutyOrders.boardMark(storyOrder) + definition.briefing);
      }

      if (shown.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
         // Progress caps each requirement at its amount. A surplus of one item never covers a
         // shortfall in another.
         boolean allItems = progress >= target;
         boolean boardAvailable = current && canUseVillageBoard(player, definition.village);
         // Turn-in stays unavailable while these two container fields differ.
         boolean containerClear = player.field_71070_bA == player.field_71069_bz;
         // A prepared turn-in still being settled blocks a second turn-in.
         boolean settling = current && active.hasPreparedTurnIn();
         tag.func_74757_a("auto_ready", false);
         tag.func_74757_a("all_items_present", allItems);
         tag.func_74757_a("turn_in_available", current && allItems && boardAvailable && containerClear && !settling);
         tag.func_74757_a("turn_in_settling", settling);
         tag.func_74778_a("turn_in_reason", turnInAvailabilityReason(current, allItems, boardAvailable, containerClear, settling, definition.village));
         tag.func_74778_a("turn_in_confirmation", "Confirm turn-in: the listed items will be consumed permanently.");
         tag.func_74778_a("progress_text", current ? itemProgressText(player, shown) : shown.label + ": 0 / " + target);
         tag.func_74778_a("warning_text", allItems ? "Turn in from the Missions board" : "Gather every listed item; partial holdings are not donated.");
         tag.func_74778_a("ready_text", "Confirm the item debit on the Missions board");
         putItemRequirements(tag, player, shown);
      } else {
         tag.func_74778_a("progress_text", current ? trackerProgressText(active, shown) : shown.label + ": 0 / " + target);
         tag.func_74778_a("warning_text", definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE ? "One life | Instance isolated" : "");
         tag.func_74778_a("ready_text", "Resolved automatically by the village office");
      }

      // Once points are locked, the board shows the locked value instead of a fresh preview.
      long points = current && active.villagePointsLocked ? active.lockedVillagePoints : previewVillagePoints(player, data, definition);
      Membership membership = membership(player, false);
      // The previous-cycle XP bonus applies only when the cached membership village matches the
      // mission's village.
      double cycleBonus = membership.village == definition.village ? data.previousCycleXpBonus(definition.village, membership.kage) : 0.0;
      // The level is floored at 1 for the XP calculation. The outcome multiplier 1.0 previews a
      // plain success.
      double xpReward = calculateMissionXpReward(Math.max(1, ProgressionSystem.getLevel(player)), definition.xpFraction, 1.0, cycleBonus);
      int repeats = data.completionCount(player.func_110124_au(), definition.id.toString());
      // A current mission shows its locked ryo. Otherwise the definition's base ryo is used,
      // adjusted for this player's repeat count.
      long ryoReward = VillageMissionRyoPolicy.calculateFinalReward(current ? active.lockedRyoReward : definition.ryoReward, VillageMissionTypes.Outcome.SUCCESS, repeats);
      String baitReward = FishingMissionRewardService.preview(data, player.func_110124_au(), definition.rank, repeats);
      String xpLabel = missionXpLabel(ProgressionSystem.getLevel(player));
      tag.func_74780_a("xp_reward", xpReward);
      tag.func_74772_a("ryo_reward", ryoReward);
      tag.func_74772_a("village_points", points);
      tag.func_74778_a("bait_reward", baitReward);
      tag.func_74778_a(
         "reward",
         formatMissionXpReward(xpReward) + xpLabel + ryoReward + " Ryo + " + definition.standingReward + " standing + " + baitReward + " | " + points + " village points"
      );
      tag.func_74768_a("objective_index", current ? active.objectiveIndex : 0);
      tag.func_74768_a("objective_count", definition.objectives.size());
      tag.func_74768_a("time_limit_seconds", definition.timeLimitSeconds);
      if (current) {
         putNavigation(tag, active, shown, player.func_71121_q());
      }

      return tag;
   }

   private static boolean eligible(ServerPlayerEntity player, VillageMissionSavedData data, VillageMissionDefinition definition) {
      if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT && (definition.objectives.isEmpty() || !requirementsResolve(definition.objectives.get(0)))) {
         return false;
      } else {
         // All of level, standing, lore flag, story rank and era must pass.
         return ProgressionSystem.getLevel(player) < definition.minimumLevel ? false
            : data.standing(player.func_110124_au(), definition.village) >= definition.minimumStanding
               && data.loreFlag(definition.prerequisiteFlag)
               && storyEligible(GeninExamStorySystem.createSnapshot(player).func_74779_i("story_rank"), definition.rank)
               && DutyEras.allows(definition, player);
      }
   }

   private static String eligibilityReason(ServerPlayerEntity player, VillageMissionSavedData data, VillageMissionDefinition definition) {
      if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT && (definition.objectives.isEmpty() || !requirementsResolve(definition.objectives.get(0)))) {
         return "Requires an unavailable optional item";
      } else {
         // Reports only the first failing check, in the order level, story rank, standing, lore
         // flag, era.
         return ProgressionSystem.getLevel(player) < definition.minimumLevel
            ? "Requires level " + definition.minimumLevel
            : (
               !storyEligible(GeninExamStorySystem.createSnapshot(player).func_74779_i("story_rank"), definition.rank)
                  ? storyLock(GeninExamStorySystem.createSnapshot(player).func_74779_i("story_rank"), definition.rank, definition.minimumLevel)
                  : (
                     data.standing(player.func_110124_au(), definition.village) < definition.minimumStanding
                        ? "Requires " + definition.minimumStanding + " village standing"
                        : (
                           !data.loreFlag(definition.prerequisiteFlag)
                              ? "Requires earlier village story progress"
                              : (DutyEras.allows(definition, player) ? "Eligible" : "Belongs to another era of your story")
                        )
                  )
            );
      }
   }

   private static long previewVillagePoints(ServerPlayerEntity player, VillageMissionSavedData data, VillageMissionDefinition definition) {
      int repeats = data.completionCount(player.func_110124_au(), definition.id.toString());
      // The preview assumes success with a single participant.
      return VillageMissionScoring.calculatePoints(
         definition,
         VillageMissionTypes.Outcome.SUCCESS,
         1,
         repeats,
         data.definitionVolume(definition.village, definition.id.toString()),
         data.underpopulationBonus(definition.village)
      );
   }

   private static void lockVillagePoints(VillageMissionSavedData data, VillageMissionInstance instance, VillageMissionTypes.VillageId scoringVillage) {
      // Points lock only once. Later joins or repeats do not change them.
      if (!instance.villagePointsLocked) {
         // Counts at least one human, so an empty party still scores. In that case no loop runs
         // and 0 is locked.
         int humans = Math.max(1, instance.participants.size());
         long highest = 0L;

         for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            int repeats = data.completionCount(participant.playerId, instance.definition.id.toString());
            // Takes the best score across participants, each using their own repeat count. The
            // scoring village may differ from the definition's village.
            highest = Math.max(
               highest,
               VillageMissionScoring.calculatePoints(
                  instance.definition,
                  VillageMissionTypes.Outcome.SUCCESS,
                  humans,
                  repeats,
                  data.definitionVolume(scoringVillage, instance.definition.id.toString()),
                  data.underpopulationBonus(scoringVillage)
               )
            );
         }

         instance.lockedVillagePoints = highest;
         instance.villagePointsLocked = true;
      }
   }

   private static boolean storyEligible(String rank, VillageMissionTypes.MissionRank missionRank) {
      // A null or unrecognised story rank counts as 0, which is academy level.
      int value = "JONIN".equals(rank) ? 3 : ("CHUNIN".equals(rank) ? 2 : ("GENIN".equals(rank) ? 1 : 0));
      // D needs 0, C needs Genin, B needs Chunin, and every other rank needs Jonin.
      int required = missionRank == VillageMissionTypes.MissionRank.D ? 0
         : (missionRank == VillageMissionTypes.MissionRank.C ? 1 : (missionRank == VillageMissionTypes.MissionRank.B ? 2 : 3));
      return value >= required;
   }

   private static String storyLock(String rank, VillageMissionTypes.MissionRank missionRank, int level) {
      String needed = missionRank == VillageMissionTypes.MissionRank.D ? "Academy"
         : (missionRank == VillageMissionTypes.MissionRank.C ? "Genin" : (missionRank == VillageMissionTypes.MissionRank.B ? "Chunin" : "Jonin"));
      return "Requires " + needed + " rank and level " + level;
   }

   // Cached village membership is re-inspected after five minutes or on request.
   private static Membership membership(ServerPlayerEntity player, boolean refresh) {
      long now = System.currentTimeMillis();
      Membership cached = MEMBERSHIP.get(player.func_110124_au());
      if (refresh || cached == null || now - cached.checkedAt >= MEMBERSHIP_CACHE_MILLIS) {
         LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
         // Membership is authoritative only when LuckPerms was detected and the user was loaded.
         Membership value = new Membership(VillageMissionTypes.VillageId.parse(snapshot.village), snapshot.isKage(), snapshot.luckPermsDetected && snapshot.userLoaded, now);
         // Entries are keyed by player UUID and replaced on refresh, never removed here.
         MEMBERSHIP.put(player.func_110124_au(), value);
         return value;
      } else {
         return cached;
      }
   }

   private static boolean reconcileNormalMissionVillage(ServerPlayerEntity player, VillageMissionSavedData data, Membership membership) {
      if (player != null && data != null && membership != null) {
         VillageMissionInstance instance = data.getNormalActive(player.func_110124_au());
         // A pending turn-in is settled first so that items already debited are not lost to a
         // cancellation.
         if (instance != null && instance.hasPreparedTurnIn()) {
            reconcileProcurementTurnIn(player, data, false);
            if (instance.isTerminal()) {
               return true;
            }

            // The turn-in is still pending after reconciling, so leave the mission alone for now.
            if (instance.hasPreparedTurnIn()) {
               return false;
            }
         }

         // Cancels only with authoritative membership, a live non-event mission, and a village
         // that differs. A null current village also differs.
         if (!shouldCancelNormalMission(instance, membership.village, membership.authoritative)) {
            return false;
         } else {
            VillageMissionTypes.VillageId missionVillage = instance.definition.village;
            cancelInstance(instance, data, player.func_184102_h());
            String destination = membership.village == null ? "Join a village before accepting another contract." : "Pick a new contract from the " + membership.village.displayName() + " Missions board.";
            player.func_146105_b(new StringTextComponent(missionVillage.displayName() + " mission cleared because your village assignment changed. " + destination), false);
            // Returns true whenever the mission ended during this call.
            return true;
         }
      } else {
         return false;
      }
   }

   public static boolean isObjectivePropPlacementCurrent(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, VillageMissionObjectivePropEntity prop) {
      return objectivePropPlacementStatus(world, instance, objective, prop) == VillageMissionObjectivePropPlacement.ExistingPropValidation.VALID;
   }

   private static VillageMissionObjectivePropPlacement.ExistingPropValidation objectivePropPlacementStatus(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, VillageMissionObjectivePropEntity prop) {
      if (world != null && instance != null && objective != null && prop != null && !objective.route.isEmpty()) {
         // The prop belongs at the last route point. A wrong dimension or an empty route is
         // INVALID.
         VillageMissionDefinition.Point destination = objective.route.get(objective.route.size() - 1);
         if (!sameDimension(world, destination)) {
            return VillageMissionObjectivePropPlacement.ExistingPropValidation.INVALID;
         } else {
            BlockPos logicalBlock = new BlockPos(destination.x, destination.y, destination.z);
            // The observer is the nearest active participant within the activation radius, if any.
            ServerPlayerEntity observer = nearestActiveParticipantWithin(world, instance, logicalBlock, objective.activationRadius);
            return VillageMissionObjectivePropPlacement.validateExistingProp(
               world, new Vector3d(destination.x + 0.5, destination.y, destination.z + 0.5), prop, observer, objective.interactionVisual
            );
         }
      } else {
         return VillageMissionObjectivePropPlacement.ExistingPropValidation.INVALID;
      }
   }

   static boolean shouldCancelNormalMission(VillageMissionInstance instance, VillageMissionTypes.VillageId currentVillage, boolean authoritative) {
      return authoritative && instance != null && !instance.isTerminal() && !instance.definition.liveEvent && instance.definition.village != currentVillage;
   }

   private static void cancelInstance(VillageMissionInstance instance, VillageMissionSavedData data, MinecraftServer server) {
      // A mission with a prepared turn-in is never cancelled here.
      if (instance != null && !instance.hasPreparedTurnIn()) {
         // The state is set before cleanup, release and sync, so each of them sees a cancelled
         // instance.
         instance.state = VillageMissionTypes.MissionState.CANCELLED;
         cleanup(instance, server);
         data.release(instance);
         syncCarriedScrollVisual(instance, server);
         data.func_76185_a();
         sync(instance, server);
      }
   }

   private static boolean canUseVillageBoard(ServerPlayerEntity player, VillageMissionTypes.VillageId village) {
      // The village is only null-checked. Being alive and in play is what gates the board.
      return player != null && village != null && player.func_70089_S() && !player.field_70128_L && !player.func_175149_v();
   }

   // A turn-in objective resolves only with one to three requirements that all map to registered items.
   private static boolean requirementsResolve(VillageMissionDefinition.Objective objective) {
      // More than three requirements or any unresolved item disqualifies the objective.
      if (objective != null && objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS && !objective.requirements.isEmpty() && objective.requirements.size() <= 3) {
         for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
            if (resolveExactItem(requirement.itemId) == null) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private static Item resolveExactItem(ResourceLocation itemId) {
      if (itemId != null && ForgeRegistries.ITEMS.containsKey(itemId)) {
         Item item = ForgeRegistries.ITEMS.getValue(itemId);
         // The key must be registered, and the returned item's name must match it exactly. Any
         // substitute the registry hands back is rejected.
         return item != null && itemId.equals(item.getRegistryName()) ? item : null;
      } else {
         return null;
      }
   }

   // Counts the item across the main inventory and offhand, capped at 4096.
   private static int countAllowedItem(ServerPlayerEntity player, Item item) {
      if (player != null && item != null) {
         // The sum is taken in a long so large stacks cannot overflow before the 4096 cap.
         long total = 0L;

         // Only the main inventory and offhand are counted. Armor slots are not.
         for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (!stack.func_190926_b() && stack.func_77973_b() == item) {
               total += stack.func_190916_E();
            }
         }

         for (ItemStack stack : player.field_71071_by.field_184439_c) {
            if (!stack.func_190926_b() && stack.func_77973_b() == item) {
               total += stack.func_190916_E();
            }
         }

         return (int)Math.min(4096L, total);
      } else {
         return 0;
      }
   }

   private static int inventoryProgress(ServerPlayerEntity player, VillageMissionDefinition.Objective objective) {
      if (player != null && objective != null && objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
         int total = 0;

         // Example: needing 10 and 5 while holding 20 and 2 gives progress 10 + 2 = 12.
         for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
            Item item = resolveExactItem(requirement.itemId);
            // One unresolvable requirement makes the whole objective read 0.
            if (item == null) {
               return 0;
            }

            total += Math.min(requirement.amount, countAllowedItem(player, item));
         }

         return total;
      } else {
         return 0;
      }
   }

   private static List<VillageMissionItemTurnIn.Requirement> turnInRequirements(VillageMissionDefinition.Objective objective) {
      List<VillageMissionItemTurnIn.Requirement> requirements = new ArrayList<>();

      // Order follows the definition. Each itemId must be non-null here.
      for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
         requirements.add(VillageMissionItemTurnIn.requirement(requirement.itemId.toString(), requirement.amount));
      }

      return requirements;
   }

   private static void putItemRequirements(CompoundNBT target, ServerPlayerEntity player, VillageMissionDefinition.Objective objective) {
      ListNBT rows = new ListNBT();
      // The list is always written, and is empty for objectives that are not turn-ins.
      if (objective != null && objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
         for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
            Item item = resolveExactItem(requirement.itemId);
            CompoundNBT row = new CompoundNBT();
            row.func_74778_a("item", requirement.itemId.toString());
            row.func_74778_a(
               "display", item == null ? requirement.itemId.toString() : boundedDisplayName(new ItemStack(item).func_200301_q().getString())
            );
            row.func_74768_a("owned", item == null ? 0 : countAllowedItem(player, item));
            row.func_74768_a("required", requirement.amount);
            row.func_74757_a("satisfied", item != null && countAllowedItem(player, item) >= requirement.amount);
            rows.add(row);
         }
      }

      target.func_218657_a("item_requirements", rows);
   }

	private static String itemProgressText(ServerPlayerEntity player, VillageMissionDefinition.Objective obj) {
		StringBuilder text = new StringBuilder();
		for (VillageMissionDefinition.ItemRequirement requirement : obj.requirements) {
			Item item = resolveExactItem(requirement.itemId);
			if (text.length() > 0) {
				text.append(" | ");
			}
			text.append(item == null ? requirement.itemId.toString() : boundedDisplayName(new ItemStack(item).func_200301_q().getString())).append(' ')
					.append(item == null ? 0 : countAllowedItem(player, item)).append('/').append(requirement.amount);
		}
		// Capped at 512 characters, which may cut a name mid-way.
		return text.length() <= 512 ? text.toString() : text.substring(0, 512);
	}

	private static String boundedDisplayName(String text) {
		// A null or blank name becomes "Unknown Item"; the result is capped at 96 characters.
		String value = text == null || text.trim().isEmpty() ? "Unknown Item" : text.trim();
		return value.length() <= 96 ? value : value.substring(0, 96);
	}

	/**
	 * Lists only short items; needing 5 and owning 2 prints "3 <name> (2/5)".
	 */
	private static String shortageMessage(VillageMissionDefinition.Objective objective, Map<String, Integer> available) {
		StringBuilder message = new StringBuilder("Missing ");
		boolean first = true;
		for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
			int owned = available.containsKey(requirement.itemId.toString()) ? available.get(requirement.itemId.toString()) : 0;
			if (owned >= requirement.amount) {
				continue;
			}
			if (!first) {
				message.append(", ");
			}
			Item item = resolveExactItem(requirement.itemId);
			message.append(requirement.amount - owned).append(' ').append(item == null ? requirement.itemId.toString() : boundedDisplayName(new ItemStack(item).func_200301_q().getString())).append(" (").append(owned).append('/').append(requirement.amount).append(')');
			first = false;
		}
		// No requirement was short, so every count is reported instead.
		if (first) {
			StringBuilder counts = new StringBuilder("Your inventory changed before commit: ");
			boolean firstCount = true;
			for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
				if (!firstCount) {
					counts.append(", ");
				}
				int owned = available.containsKey(requirement.itemId.toString()) ? available.get(requirement.itemId.toString()) : 0;
				Item item = resolveExactItem(requirement.itemId);
				counts.append(item == null ? requirement.itemId.toString() : boundedDisplayName(new ItemStack(item).func_200301_q().getString())).append(' ').append(owned).append('/').append(requirement.amount);
				firstCount = false;
			}
			return counts.append(". No items were removed.").toString();
		}
		return message.append(". No items were removed.").toString();
	}

	/**
	 * Check order decides which reason appears when several fail.
	 */
	private static String turnInAvailabilityReason(boolean current, boolean allItems, boolean boardAvailable,
			boolean containerClear, boolean settling, VillageMissionTypes.VillageId village) {
		if (!current) {
			return "Accept this procurement contract before turning in items.";
		}
		if (settling) {
			return "The prior item debit is settling; reconnect before trying again.";
		}
		if (!allItems) {
			return "Gather every listed item before turning them in.";
		}
		if (!containerClear) {
			return "Close the open container before turning in items.";
		}
		if (!boardAvailable) {
			return "Join " + village.displayName() + " to turn in these items.";
		}
		return "Ready to turn in; confirmation permanently consumes the listed items.";
	}

	/**
	 * One key=value per line, with requirements in list order, so reordering requirements changes
	 * the digest and the receipt.
	 */
	private static String requirementDigest(VillageMissionInstance instance, VillageMissionDefinition.Objective objective, UUID ownerId) {
		StringBuilder canonical = new StringBuilder();
		canonical.append("definition=").append(instance.definition.id).append('\n');
		canonical.append("revision=").append(instance.definition.revision).append('\n');
		canonical.append("objective=").append(objective.id).append('\n');
		canonical.append("index=").append(instance.objectiveIndex).append('\n');
		canonical.append("owner=").append(ownerId).append('\n');
		for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
			canonical.append(requirement.itemId).append('=').append(requirement.amount).append('\n');
		}
		return sha256(canonical.toString());
	}

	/**
	 * The instance id is included, so two instances of the same definition and objective get
	 * different receipts.
	 */
	private static String turnInReceipt(VillageMissionInstance instance, VillageMissionDefinition.Objective objective, UUID ownerId, String requirementDigest) {
		return sha256("turn-in\n" + instance.instanceId + "\n" + ownerId + "\n" + instance.definition.id
				+ "\n" + instance.definition.revision + "\n" + instance.objectiveIndex + "\n" + objective.id + "\n" + requirementDigest);
	}

	private static String sha256(String value) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder text = new StringBuilder(hash.length * 2);
			for (byte current : hash) {
				// Each byte becomes two lowercase hex digits, so the 32-byte hash yields 64
				// characters.
				text.append(String.format("%02x", current & 0xff));
			}
			return text.toString();
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException("SHA-256 is required for procurement receipts.", exception);
		}
	}

	/**
	 * The marker is keyed by receipt and stores every field that playerDebitMarkerMatches later
	 * compares, plus a copy of the debit.
	 */
	private static void putPlayerDebitMarker(ServerPlayerEntity player, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, String receipt, String requirementDigest,
			long requestId, CompoundNBT debit, long now) {
		CompoundNBT markers = player.getPersistentData().func_74775_l("village_mission_turn_in_debits");
		CompoundNBT marker = new CompoundNBT();
		marker.func_74768_a("Format", 1);
		marker.func_74778_a("State", "DEBITED");
		marker.func_74778_a("Receipt", receipt);
		marker.func_186854_a("Instance", instance.instanceId);
		marker.func_186854_a("Owner", player.func_110124_au());
		marker.func_74778_a("Definition", instance.definition.id.toString());
		marker.func_74768_a("DefinitionRevision", instance.definition.revision);
		marker.func_74778_a("Objective", objective.id);
		marker.func_74768_a("ObjectiveIndex", instance.objectiveIndex);
		marker.func_74778_a("RequirementDigest", requirementDigest);
		marker.func_74772_a("RequestId", requestId);
		marker.func_74772_a("DebitedAt", now);
		marker.func_218657_a("Debit", debit.func_74737_b());
		markers.func_218657_a(receipt, marker);
		player.getPersistentData().func_218657_a("village_mission_turn_in_debits", markers);
		player.field_71071_by.func_70296_d();
	}

	private static void removePlayerDebitMarker(ServerPlayerEntity player, String receipt) {
		CompoundNBT markers = player.getPersistentData().func_74775_l("village_mission_turn_in_debits");
		markers.func_82580_o(receipt);
		player.getPersistentData().func_218657_a("village_mission_turn_in_debits", markers);
	}

	private static boolean hasPlayerDebitMarker(ServerPlayerEntity player, String receipt) {
		return player != null && receipt != null
				&& player.getPersistentData().func_74775_l("village_mission_turn_in_debits").func_150297_b(receipt, 10);
	}

	/**
	 * Returns a copy, or an empty compound when no entry exists; callers test isEmpty.
	 */
	private static CompoundNBT playerDebitMarker(ServerPlayerEntity player, String receipt) {
		CompoundNBT markers = player.getPersistentData().func_74775_l("village_mission_turn_in_debits");
		return markers.func_150297_b(receipt, 10) ? markers.func_74775_l(receipt).func_74737_b() : new CompoundNBT();
	}

	/**
	 * Every identity field must equal the current value, and RequestId and DebitedAt must be
	 * positive. Debit counts must match the requirements exactly; a requirement of 3 against a
	 * debited 4 fails. Parse errors yield false instead of throwing.
	 */
	private static boolean playerDebitMarkerMatches(ServerPlayerEntity player, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, String receipt, String requirementDigest) {
		CompoundNBT marker = playerDebitMarker(player, receipt);
		if (marker.func_74762_e("Format") != 1 || !"DEBITED".equals(marker.func_74779_i("State"))
				|| !receipt.equals(marker.func_74779_i("Receipt"))
				|| !marker.func_186855_b("Instance") || !instance.instanceId.equals(marker.func_186857_a("Instance"))
				|| !marker.func_186855_b("Owner") || !player.func_110124_au().equals(marker.func_186857_a("Owner"))
				|| !instance.definition.id.toString().equals(marker.func_74779_i("Definition"))
				|| instance.definition.revision != marker.func_74762_e("DefinitionRevision")
				|| !objective.id.equals(marker.func_74779_i("Objective"))
				|| instance.objectiveIndex != marker.func_74762_e("ObjectiveIndex")
				|| !requirementDigest.equals(marker.func_74779_i("RequirementDigest"))
				|| marker.func_74763_f("RequestId") <= 0L || marker.func_74763_f("DebitedAt") <= 0L
				|| !marker.func_150297_b("Debit", 10)) {
			return false;
		}
		try {
			VillageMissionItemTurnIn.CommittedDebit debit = VillageMissionItemTurnIn.CommittedDebit
					.fromNbt(marker.func_74775_l("Debit"));
			// Equal sizes plus a hit for every requirement mean the debit holds no extra items.
			if (!instance.instanceId.equals(debit.getTransactionId()) || !player.func_110124_au().equals(debit.getPlayerId())
					|| debit.getItemCounts().size() != objective.requirements.size()) {
				return false;
			}
			for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
				Integer count = debit.getItemCounts().get(requirement.itemId.toString());
				if (count == null || count.intValue() != requirement.amount) {
					return false;
				}
			}
			return true;
		} catch (RuntimeException exception) {
			return false;
		}
	}

	/**
	 * Drives one turn-in toward a final state from whatever was saved. It returns true only after
	 * the mission is resolved as a success or cancelled. Every false return leaves items and
	 * rewards untouched, so the call can simply be repeated, for example on reconnect.
	 */
	private static boolean reconcileProcurementTurnIn(ServerPlayerEntity player, VillageMissionSavedData data,
			boolean notifyPlayer) {
		if (player == null || data == null || !(player.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		if (!VillageMissionTurnInPersistence.synchronizeJournal(player.func_184102_h(), data)) {
			if (notifyPlayer) {
				message(player, "The village-office transaction journal could not be verified; no items or rewards were changed.");
			}
			return false;
		}
		VillageMissionInstance instance = data.getNormalActive(player.func_110124_au());
		if (instance == null || instance.isTerminal()) {
			return false;
		}
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective == null || objective.type != VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
			return false;
		}
		// Digest and receipt are rebuilt from the live instance. A changed revision, objective,
		// index or requirement list gives a new receipt, and a marker saved under the old one is
		// no longer found.
		String requirementDigest = requirementDigest(instance, objective, player.func_110124_au());
		String receipt = turnInReceipt(instance, objective, player.func_110124_au(), requirementDigest);
		boolean markerPresent = hasPlayerDebitMarker(player, receipt);
		boolean markerValid = markerPresent && playerDebitMarkerMatches(player, instance, objective, receipt, requirementDigest);
		// A marker that fails validation in memory is checked against the on-disk copy first.
		// Unavailable or mismatched disk state only delays; any other state cancels the mission.
		if (markerPresent && !markerValid) {
			VillageMissionTurnInPersistence.MarkerState diskState = VillageMissionTurnInPersistence.readPlayerMarker(
					player.func_184102_h(), player.func_110124_au(), "village_mission_turn_in_debits", receipt,
					playerDebitMarker(player, receipt));
			if (diskState == VillageMissionTurnInPersistence.MarkerState.UNAVAILABLE
					|| diskState == VillageMissionTurnInPersistence.MarkerState.MISMATCH) {
				if (notifyPlayer) {
					message(player, "The saved item debit needs a reconnect before it can be verified; no further items were removed.");
				}
				return false;
			}
			return cancelUnverifiableProcurement(player, data, instance, receipt,
					"Procurement mission cancelled because its saved item debit was invalid. No additional items were removed.");
		}
		// Steps run in a fixed order: durable player marker, world settlement, instance prepare,
		// commit, progress, world save, resolve. Each step is skipped when already done, so a
		// rerun after an interruption resumes where it stopped.
		if (markerValid) {
			CompoundNBT marker = playerDebitMarker(player, receipt);
			if (VillageMissionTurnInPersistence.savePlayerMarker(player, "village_mission_turn_in_debits", receipt,
					marker) != VillageMissionTurnInPersistence.MarkerState.MATCH) {
				if (notifyPlayer) {
					message(player, "The saved item debit is awaiting durable player-data verification.");
				}
				return false;
			}
			// Floors the time at 1, so a stored 0 becomes 1.
			long preparedAt = Math.max(1L, marker.func_74763_f("DebitedAt"));
			long requestId = marker.func_74763_f("RequestId");
			// Rebuild the world-side settlement from the saved player debit.
			if (!data.prepareTurnInSettlement(receipt, instance, player.func_110124_au(), objective.id,
					instance.objectiveIndex, requirementDigest, requestId, preparedAt)) {
				return cancelUnverifiableProcurement(player, data, instance, receipt,
						"Procurement mission cancelled because its village-office receipt conflicted with the saved debit.");
			}
			if (!instance.hasPreparedTurnIn()) {
				instance.prepareTurnIn(receipt, objective.id, instance.objectiveIndex, player.func_110124_au(),
						instance.definition.revision, requirementDigest, requestId, preparedAt);
			}
			if (!instance.matchesTurnIn(receipt, objective.id, instance.objectiveIndex, player.func_110124_au(),
					instance.definition.revision, requirementDigest)) {
				return cancelUnverifiableProcurement(player, data, instance, receipt,
						"Procurement mission cancelled because its accepted turn-in receipt was invalid.");
			}
			CompoundNBT debit = marker.func_74775_l("Debit");
			long committedAt = System.currentTimeMillis();
			// A failed commit returns false without cancelling, so the next call retries it.
			if (!data.isTurnInCommitted(receipt)
					&& !data.commitTurnInSettlement(receipt, debit, committedAt)) {
				return false;
			}
			if (!instance.hasCommittedTurnIn()) {
				instance.commitTurnIn(committedAt);
			}
			VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
			if (participant == null) {
				return false;
			}
			// Raises a count at or below 0 to 1; a higher count is kept.
			if (participant.meaningfulActions <= 0) {
				participant.meaningfulActions = 1;
			}
			instance.objectiveProgress = objective.target;
			lockProcurementPlayerXpReward(player, data, instance, VillageMissionTypes.Outcome.SUCCESS);
			// The mission resolves only after the world settlement is saved as COMMITTED. If that
			// save fails, the debit marker stays and the next call resumes here.
			if (!VillageMissionTurnInPersistence.saveWorldSettlement(player.func_184102_h(), data, instance, receipt,
					"COMMITTED")) {
				if (notifyPlayer) {
					message(player, "The saved item debit is awaiting village-office reconciliation.");
				}
				return false;
			}
			resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.SUCCESS);
			finalizeProcurementSettlement(player, data, instance, receipt);
			return true;
		}

		// Nothing is prepared, no settlement exists and no journal recovery is possible, so no
		// turn-in is in flight.
		if (!instance.hasPreparedTurnIn() && data.turnInSettlement(receipt).isEmpty()
				&& !VillageMissionTurnInPersistence.hasPotentialJournalRecovery(player.func_184102_h(), receipt)) {
			return false;
		}
		VillageMissionTurnInPersistence.MarkerState diskState = VillageMissionTurnInPersistence.readPlayerMarker(
				player.func_184102_h(), player.func_110124_au(), "village_mission_turn_in_debits", receipt, null);
		if (diskState == VillageMissionTurnInPersistence.MarkerState.UNAVAILABLE
				|| diskState == VillageMissionTurnInPersistence.MarkerState.MISMATCH) {
			if (notifyPlayer) {
				message(player, diskState == VillageMissionTurnInPersistence.MarkerState.MISMATCH
						? "A durable item debit exists but must be reloaded before settlement. Reconnect before trying again."
						: "The village office could not verify player data yet; no further items were removed.");
			}
			return false;
		}
		if (instance.hasCommittedTurnIn() || data.isTurnInCommitted(receipt)) {
			return cancelUnverifiableProcurement(player, data, instance, receipt,
					"Procurement mission cancelled because no durable player debit survived. No reward was granted.");
		}
		// The turn-in was prepared but never committed and has no durable debit. The prepared
		// state is dropped on both the world and the instance side.
		if (instance.hasPreparedTurnIn()) {
			data.abandonPreparedTurnInSettlement(instance.getTurnInReceipt());
			instance.abandonPreparedTurnIn();
			VillageMissionTurnInPersistence.saveWorldWithoutSettlement(player.func_184102_h(), data, instance, receipt);
			if (notifyPlayer) {
				player.func_146105_b(new StringTextComponent("The interrupted turn-in was rolled back. No items were removed."), false);
			}
		}
		return false;
	}

	private static void reconcileTerminalProcurementSettlements(ServerPlayerEntity player, VillageMissionSavedData data) {
		if (player == null || data == null || player.func_184102_h() == null) {
			return;
		}
		if (!VillageMissionTurnInPersistence.synchronizeJournal(player.func_184102_h(), data)) {
			return;
		}
		for (VillageMissionInstance instance : data.committedTerminalTurnIns(player.func_110124_au())) {
			reconcileTerminalProcurementSettlement(player, data, instance);
		}
	}

	static void pollTerminalProcurementCheckpoints(ServerWorld world, VillageMissionSavedData data) {
		if (world == null || data == null || world.func_73046_m() == null) {
			return;
		}
		// Iterates a snapshot, so completing a checkpoint inside the loop does not disturb
		// iteration. Checkpoints whose owner or instance fails these checks are completed without
		// settling.
		for (VillageMissionSavedData.PendingTurnInCheckpoint pending : data.pendingTurnInCheckpointSnapshot()) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(pending.ownerId);
			VillageMissionInstance instance = data.getInstance(pending.instanceId);
			if (player == null || player.field_70128_L || !player.func_70089_S() || player.func_175149_v()
					|| instance == null || !pending.ownerId.equals(instance.getTurnInOwnerId())) {
				data.completePendingTurnInCheckpoint(pending.receipt);
				continue;
			}
			reconcileTerminalProcurementSettlement(player, data, instance);
		}
	}

	/**
	 * Finishes a mission that is already terminal, using the turn-in index and id recorded on the
	 * instance rather than its current objective.
	 */
	private static void reconcileTerminalProcurementSettlement(ServerPlayerEntity player,
			VillageMissionSavedData data, VillageMissionInstance instance) {
		int objectiveIndex = instance.getTurnInObjectiveIndex();
		if (objectiveIndex < 0 || objectiveIndex >= instance.definition.objectives.size()) {
			return;
		}
		VillageMissionDefinition.Objective objective = instance.definition.objectives.get(objectiveIndex);
		if (objective == null || objective.type != VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS || !objective.id.equals(instance.getTurnInObjectiveId())) {
			return;
		}
		String receipt = instance.getTurnInReceipt();
		CompoundNBT marker = playerDebitMarker(player, receipt);
		// A present marker is finalized only when it validates and player state is durable or
		// rewards could be re-granted. Otherwise it waits for a later pass.
		if (!marker.isEmpty()) {
			if (playerDebitMarkerMatches(player, instance, objective, receipt, instance.getTurnInRequirementDigest())
					&& (data.isTurnInPlayerStateDurable(receipt, instance)
						|| recoverTerminalProcurementPlayerRewards(player, data, instance))) {
				finalizeProcurementSettlement(player, data, instance, receipt);
			}
			return;
		}
		// With no marker in memory, work continues only when the world reports durable player
		// state and disk confirms ABSENT. The terminal world is saved before the settlement record
		// is dropped and acknowledged.
		if (!data.isTurnInPlayerStateDurable(receipt, instance)
				|| VillageMissionTurnInPersistence.readPlayerMarker(player.func_184102_h(), player.func_110124_au(),
						"village_mission_turn_in_debits", receipt, null) != VillageMissionTurnInPersistence.MarkerState.ABSENT) {
			return;
		}
		if (!VillageMissionTurnInPersistence.saveTerminalWorld(player.func_184102_h(), data, instance, receipt)) {
			return;
		}
		if (VillageMissionTurnInPersistence.saveTerminalWorldWithoutSettlement(player.func_184102_h(), data, instance,
				receipt) && data.acknowledgeCommittedTurnInSettlement(receipt, instance)) {
			VillageMissionTurnInPersistence.completeTerminalWorld(data, receipt);
		}
	}

	/**
	 * Negative stored values are floored at 0; for example, a finalRyoReward of -5 is granted as
	 * 0. A RuntimeException returns false and leaves rewarded unset.
	 */
	private static boolean recoverTerminalProcurementPlayerRewards(ServerPlayerEntity player,
			VillageMissionSavedData data, VillageMissionInstance instance) {
		VillageMissionInstance.Participant participant = instance == null || player == null ? null
				: instance.participants.get(player.func_110124_au());
		if (participant == null) {
			return false;
		}
		try {
			FishingMissionRewardService.reconcilePending(player, data);
			grantPersonalReward(player, data, instance, participant, VillageMissionTypes.Outcome.SUCCESS,
					Math.max(0, participant.ryoPriorRepeats),
					Math.max(0L, participant.finalRyoReward), false);
			participant.rewarded = true;
			return true;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Refuses once the turn-in is committed. The marker is removed in memory first, then the
	 * removal is saved; if disk does not confirm ABSENT, the in-memory marker is put back. If the
	 * world save then fails, the marker is restored and saved again so player and world data stay
	 * paired. Settlement is discarded and the mission cancelled only after both saves succeed.
	 */
	private static boolean cancelUnverifiableProcurement(ServerPlayerEntity player, VillageMissionSavedData data,
			VillageMissionInstance instance, String receipt, String reason) {
		if (player == null || data == null || instance == null
				|| instance.hasCommittedTurnIn() || data.isTurnInCommitted(receipt)) {
			return false;
		}
		CompoundNBT marker = playerDebitMarker(player, receipt);
		removePlayerDebitMarker(player, receipt);
		VillageMissionTurnInPersistence.MarkerState removal = VillageMissionTurnInPersistence.savePlayerMarker(player,
				"village_mission_turn_in_debits", receipt, null);
		if (removal != VillageMissionTurnInPersistence.MarkerState.ABSENT) {
			// Put the marker back in memory when its removal was not saved.
			if (!marker.isEmpty()) {
				CompoundNBT markers = player.getPersistentData().func_74775_l("village_mission_turn_in_debits");
				markers.func_218657_a(receipt, marker);
				player.getPersistentData().func_218657_a("village_mission_turn_in_debits", markers);
			}
			return false;
		}
		if (!VillageMissionTurnInPersistence.saveWorldWithoutSettlement(player.func_184102_h(), data, instance, receipt)) {
			if (!marker.isEmpty()) {
				CompoundNBT markers = player.getPersistentData().func_74775_l("village_mission_turn_in_debits");
				markers.func_218657_a(receipt, marker);
				player.getPersistentData().func_218657_a("village_mission_turn_in_debits", markers);
				VillageMissionTurnInPersistence.savePlayerMarker(player, "village_mission_turn_in_debits", receipt, marker);
			}
			return false;
		}
		data.discardTurnInSettlement(receipt);
		if (instance.hasPreparedTurnIn()) {
			instance.discardUnverifiableTurnIn();
		}
		cancelInstance(instance, data, player.func_184102_h());
		if (reason != null && !reason.isEmpty()) {
			player.func_146105_b(new StringTextComponent(reason), false);
		}
		return true;
	}

	/**
	 * True only when every record of the turn-in agrees: the instance holds a committed receipt,
	 * the saved data and the synchronized journal both confirm it, the owner is online, the
	 * current objective is TURN_IN_ITEMS, and both the in-memory and the saved debit markers match
	 * the receipt. Any missing piece, including an offline owner, gives false.
	 */
	private static boolean procurementCommitIsDurable(VillageMissionInstance instance,
			VillageMissionSavedData data, MinecraftServer server) {
		if (instance == null || data == null || server == null
				|| !instance.hasCommittedTurnIn()
				|| !data.isTurnInCommitted(instance.getTurnInReceipt())
				|| !VillageMissionTurnInPersistence.synchronizeJournal(server, data)
				|| !VillageMissionTurnInPersistence.hasCommittedJournalEvidence(
				server, instance.getTurnInReceipt())) return false;
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		UUID owner = instance.getTurnInOwnerId();
		ServerPlayerEntity player = owner == null ? null
				: server.func_184103_al().func_177451_a(owner);
		return player != null && objective != null
				&& objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
				&& playerDebitMarkerMatches(player, instance, objective,
				instance.getTurnInReceipt(), instance.getTurnInRequirementDigest())
				&& VillageMissionTurnInPersistence.readPlayerMarker(server, owner,
						"village_mission_turn_in_debits", instance.getTurnInReceipt(),
						playerDebitMarker(player, instance.getTurnInReceipt()))
						== VillageMissionTurnInPersistence.MarkerState.MATCH;
	}

	/**
	 * Settlement runs in a fixed order. The player's debit marker is made durable first, then the
	 * terminal world is saved, and only then is the marker removed. Each step returns early on
	 * failure, so an interruption always leaves either the debit marker or the saved terminal
	 * world as evidence.
	 */
	private static void finalizeProcurementSettlement(ServerPlayerEntity player,
			VillageMissionSavedData data, VillageMissionInstance instance,
			String instanceId) {
		if (player == null || data == null || instance == null
				|| instanceId == null || !instance.isTerminal()) return;
		CompoundNBT marker = playerDebitMarker(player, instanceId);
		if (!data.isTurnInPlayerStateDurable(instanceId, instance)) {
			// With no in-memory marker there is nothing to persist, so the instance is not marked
			// durable and settlement stops here.
			if (marker.isEmpty()
					|| VillageMissionTurnInPersistence.savePlayerMarker(player,
							"village_mission_turn_in_debits", instanceId, marker, "village_mission_reward_receipts",
							instance.instanceId + ":" + player.func_110124_au() + ":xp")
							!= VillageMissionTurnInPersistence.MarkerState.MATCH) return;
			if (!data.markTurnInPlayerStateDurable(instanceId, instance)) return;
		}
		// The world must hold the terminal instance before the debit marker is dropped; removing
		// the marker first could lose the only record of the debit.
		if (!VillageMissionTurnInPersistence.saveTerminalWorld(
				player.func_184102_h(), data, instance, instanceId)) return;
		removePlayerDebitMarker(player, instanceId);
		VillageMissionTurnInPersistence.MarkerState markerState =
				VillageMissionTurnInPersistence.savePlayerMarker(player,
						"village_mission_turn_in_debits", instanceId, null);
		if (markerState != VillageMissionTurnInPersistence.MarkerState.ABSENT) {
			// The saved player data still holds the debit, so put the in-memory marker back.
			if (!marker.isEmpty()) {
				CompoundNBT debits = player.getPersistentData()
						.func_74775_l("village_mission_turn_in_debits");
				debits.func_218657_a(instanceId, marker);
				player.getPersistentData().func_218657_a("village_mission_turn_in_debits", debits);
			}
			return;
		}
		// Each of the final three steps runs only if the one before it succeeded.
		if (VillageMissionTurnInPersistence.saveTerminalWorldWithoutSettlement(
				player.func_184102_h(), data, instance, instanceId))
			if (data.acknowledgeCommittedTurnInSettlement(instanceId, instance))
				VillageMissionTurnInPersistence.completeTerminalWorld(
						data, instanceId);
	}

	/**
	 * Skipped once a turn-in is prepared, because items may already be committed and the message
	 * below promises none were consumed.
	 */
	private static void cancelInvalidProcurement(VillageMissionInstance instance,
			VillageMissionSavedData data, MinecraftServer server) {
		if (instance == null || instance.hasPreparedTurnIn()) return;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity recipient =
					server.func_184103_al().func_177451_a(participant.playerId);
			if (recipient != null) {
				recipient.func_146105_b(new StringTextComponent(
						"Procurement mission cancelled because a required item is no longer available. No items were consumed."),
						false);
			}
		}
		cancelInstance(instance, data, server);
	}

	private static void addParticipant(VillageMissionInstance instance,
			ServerPlayerEntity player, VillageMissionTypes.VillageId village) {
		VillageMissionInstance.Participant participant =
				new VillageMissionInstance.Participant(player.func_110124_au(),
						player.func_146103_bH().getName(), village.name());
		participant.returnDimension = player.func_71121_q().func_234923_W_().func_240901_a_().toString();
		participant.returnX = player.func_226277_ct_();
		participant.returnY = player.func_226278_cu_();
		participant.returnZ = player.func_226281_cx_();
		// Keyed by player UUID, so adding the same player again replaces the earlier entry and its
		// return point.
		instance.participants.put(player.func_110124_au(), participant);
	}

	/**
	 * Offers are never sent for live events or procurement missions. Candidates must be party
	 * members of the same village, in the owner's world, alive, not spectating, within 64 blocks
	 * (4096 squared), and without an active normal mission.
	 */
	private static void offerPartyContract(ServerPlayerEntity owner,
			VillageMissionSavedData data, VillageMissionInstance instance) {
		if (owner.func_184102_h() == null || instance.definition.liveEvent
				|| instance.definition.offerFamily
						== VillageMissionTypes.MissionOfferFamily.PROCUREMENT) return;
		String ownerName = owner.func_146103_bH().getName();
		int offered = 0;
		for (ServerPlayerEntity candidate : owner.func_184102_h().func_184103_al().func_181057_v()) {
			if (candidate == owner || candidate.field_70170_p != owner.field_70170_p
					|| candidate.func_175149_v() || !candidate.func_70089_S()
					|| candidate.func_70068_e(owner) > 4096D
					|| !ShinobiPartyManager.areInSameParty(owner, candidate)
					|| membership(candidate, false).village != instance.definition.village
					|| data.getNormalActive(candidate.func_110124_au()) != null) continue;
			String command = "/dutyjoin " + instance.instanceId;
			candidate.func_146105_b(new StringTextComponent(ownerName
					+ " accepted a party contract: " + instance.definition.title + ". ")
					.func_230529_a_(new StringTextComponent("[Join]")
							.func_240699_a_(TextFormatting.GREEN)
							.func_240700_a_(style -> style
									.func_240715_a_(new ClickEvent(
											ClickEvent.Action.RUN_COMMAND, command))
									.func_240716_a_(new HoverEvent(
											HoverEvent.Action.field_230550_a_,
											new StringTextComponent("Join the contract: share its objectives and, by taking part, its rewards"))))),
					false);
			offered++;
		}
		if (offered > 0) {
			owner.func_146105_b(new StringTextComponent(
					"Your party can join this contract (" + offered + " offered; a team holds "
							+ PARTY_CONTRACT_MAX_PLAYERS + ")."),
					false);
		}
	}

	/**
	 * Returns null on success, otherwise a message for the member. The first participant in the
	 * map's iteration order is treated as the player who accepted the contract. isPartyHelper
	 * relies on the same rule, so the two must stay in agreement.
	 */
	public static String joinPartyContract(ServerPlayerEntity member, UUID instanceId) {
		if (member == null || !(member.field_70170_p instanceof ServerWorld) || instanceId == null)
			return "That contract is gone.";
		VillageMissionSavedData data =
				VillageMissionSavedData.get((ServerWorld) member.field_70170_p);
		VillageMissionInstance instance = data.getInstance(instanceId);
		if (instance == null || instance.isTerminal()
				|| instance.definition.scope != VillageMissionTypes.MissionScope.PARTY
				|| instance.state == VillageMissionTypes.MissionState.RESOLVING
				|| instance.state == VillageMissionTypes.MissionState.REWARDING
				|| instance.state == VillageMissionTypes.MissionState.CLEANUP
				|| instance.participants.isEmpty()) return "That contract is no longer open.";
		if (instance.participants.containsKey(member.func_110124_au())) return "You're already on this contract.";
		if (instance.participants.size() >= PARTY_CONTRACT_MAX_PLAYERS) return "The team is full (4 players).";
		if (data.getNormalActive(member.func_110124_au()) != null) return "Finish or abandon your active village mission first.";
		ServerPlayerEntity owner = member.func_184102_h().func_184103_al()
				.func_177451_a(instance.participants.keySet().iterator().next());
		// 4096 is 64 squared, so the member must be within 64 blocks of the owner, in the same
		// world.
		if (owner == null || owner.field_70170_p != member.field_70170_p
				|| owner.func_70068_e(member) > 4096D)
			return "Stay within 64 blocks of the player who accepted it.";
		if (!ShinobiPartyManager.areInSameParty(owner, member)) return "Only their party can join.";
		Membership membership = membership(member, true);
		if (membership.village != instance.definition.village)
			return "This contract belongs to " + instance.definition.village.displayName() + ".";
		if (!eligible(member, data, instance.definition))
			return eligibilityReason(member, data, instance.definition);
		// The participant is added before the instance is stored and synced, so both the saved
		// data and the clients see the new member.
		addParticipant(instance, member, membership.village);
		data.putInstance(instance);
		syncCarriedScrollVisual(instance, member.func_184102_h());
		sync(instance, member.func_184102_h());
		member.func_146105_b(new StringTextComponent("You joined "
				+ owner.func_146103_bH().getName() + "'s party contract: " + instance.definition.title
				+ ". Stay close and help to share its rewards."), false);
		owner.func_146105_b(new StringTextComponent(member.func_146103_bH().getName()
				+ " joined your contract."), false);
		return null;
	}

	/**
	 * Any participant other than the first is a helper. A contract with a single participant has
	 * no helpers.
	 */
	static boolean isPartyHelper(VillageMissionInstance instance,
			VillageMissionInstance.Participant participant) {
		return instance != null && participant != null
				&& instance.definition.scope == VillageMissionTypes.MissionScope.PARTY
				&& instance.participants.size() > 1
				&& !instance.participants.keySet().iterator().next()
					.equals(participant.playerId);
	}

	/**
	 * Only helpers who have neither been rewarded nor had ryo prepared may leave. data.release
	 * runs while the leaver is still listed on the instance. On false, nothing is changed.
	 */
	private static boolean leavePartyContract(ServerPlayerEntity player,
			VillageMissionSavedData data, VillageMissionInstance instance) {
		VillageMissionInstance.Participant participant =
				instance.participants.get(player.func_110124_au());
		if (!isPartyHelper(instance, participant) || participant.rewarded
				|| participant.ryoRewardPrepared) return false;
		data.release(instance);
		instance.participants.remove(player.func_110124_au());
		data.putInstance(instance);
		reconcileCarriedScrollVisual(player, false);
		IceeMenuNetwork.sendSnapshot(player, false);
		sync(instance, player.func_184102_h());
		player.func_146105_b(new StringTextComponent("You left the party contract: "
				+ instance.definition.title), false);
		return true;
	}

	/**
	 * Returns the first active, living, non-spectating participant in any world. onlineLeader
	 * additionally requires the given world.
	 */
	private static ServerPlayerEntity onlineProcurementOwner(
			VillageMissionInstance instance, MinecraftServer server) {
		if (instance == null || server == null) return null;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player =
					server.func_184103_al().func_177451_a(participant.playerId);
			if (player != null && player.field_70170_p instanceof ServerWorld && !player.field_70128_L
					&& player.func_70089_S() && !player.func_175149_v()
					&& participant.state == VillageMissionTypes.ParticipantState.ACTIVE)
				return player;
		}
		return null;
	}

	private static ServerPlayerEntity onlineLeader(VillageMissionInstance instance, ServerWorld world) {
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player != null && player.field_70170_p == world && !player.field_70128_L && player.func_70089_S()
					&& !player.func_175149_v() && participant.state == VillageMissionTypes.ParticipantState.ACTIVE) return player;
		}
		return null;
	}

	/**
	 * DISCONNECTED still counts as in play. An empty participant map yields true.
	 */
	private static boolean allEliminated(VillageMissionInstance instance) {
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state == VillageMissionTypes.ParticipantState.ACTIVE
					|| participant.state == VillageMissionTypes.ParticipantState.DISCONNECTED) return false;
		}
		return true;
	}

	private static Set<String> remainingVillages(VillageMissionInstance instance) {
		Set<String> out = new HashSet<>();
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state == VillageMissionTypes.ParticipantState.ACTIVE
					|| participant.state == VillageMissionTypes.ParticipantState.DISCONNECTED) out.add(participant.village);
		}
		return out;
	}

	/**
	 * Owners of clones, partners, tamed mobs and squad NPCs are treated as the participant.
	 * Without a direct instance id, the participant's active non-terminal instance is used.
	 * Village is "" for anyone not listed on the instance.
	 */
	private static VillageMissionCombatPolicy.Combatant missionCombatant(
			Entity entity, UUID directInstanceId) {
		UUID participantId = combatParticipantId(entity);
		if (participantId != null) {
			UUID instanceId = directInstanceId;
			VillageMissionInstance instance = null;
			if (entity != null && entity.field_70170_p instanceof ServerWorld) {
				VillageMissionSavedData data =
						VillageMissionSavedData.get((ServerWorld) entity.field_70170_p);
				if (instanceId == null) {
					VillageMissionInstance active =
							data.getActive(participantId);
					if (active != null && !active.isTerminal())
						instanceId = active.instanceId;
				}
				instance = data.getInstance(instanceId);
			}
			boolean competitive = instance != null && !instance.isTerminal()
					&& (instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
							|| instance.definition.category
								== VillageMissionTypes.MissionCategory.PVP);
			VillageMissionInstance.Participant participant = instance == null ? null
					: instance.participants.get(participantId);
			return VillageMissionCombatPolicy.participant(instanceId,
					participant == null ? "" : participant.village,
					competitive,
					participant != null && participant.state
							== VillageMissionTypes.ParticipantState.ACTIVE);
		}
		if (isPrivateMissionContent(entity))
			return VillageMissionCombatPolicy.privateMissionContent(
					directInstanceId, privateMissionTeam(entity), "");
		return VillageMissionCombatPolicy.worldEntity();
	}

	/**
	 * The specific entity types are checked before TameableEntity, so their own owner accessor
	 * wins if they also match it.
	 */
	private static UUID combatParticipantId(Entity entity) {
		if (entity instanceof ServerPlayerEntity) return entity.func_110124_au();
		if (entity instanceof ShadowCloneEntity)
			return ((ShadowCloneEntity) entity).getOwnerUUID();
		if (entity instanceof AcademyCloneEntity)
			return ((AcademyCloneEntity) entity).getOwnerId();
		if (entity instanceof InuzukaPartner)
			return ((InuzukaPartner) entity).getOwnerId();
		if (entity instanceof TameableEntity)
			return ((TameableEntity) entity).func_184753_b();
		if (entity instanceof ShinobiNpcEntity.CustomEntity
				&& ShinobiSquadSystem.isSquadNpc(entity))
			return ((ShinobiNpcEntity.CustomEntity) entity).getOwnerUUID();
		return null;
	}

	/**
	 * Mission NPCs count as private content only when they carry a mission id and are not clan
	 * mission actors.
	 */
	private static boolean isPrivateMissionContent(Entity entity) {
		if (entity instanceof VillageMissionObjectivePropEntity
				|| VillageMissionInteractables.isLegacyInteractable(entity))
			return true;
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) return false;
		ShinobiNpcEntity.CustomEntity npc =
				(ShinobiNpcEntity.CustomEntity) entity;
		return !ClanMissionSystem.isClanMissionActor(npc)
				&& !npc.getMissionInstanceId().isEmpty();
	}

	private static VillageMissionCombatPolicy.MissionTeam
			privateMissionTeam(Entity entity) {
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
			return VillageMissionCombatPolicy.MissionTeam.NONE;
		String team = ((ShinobiNpcEntity.CustomEntity) entity)
				.getEncounterTeamId();
		if ("allied".equals(team))
			return VillageMissionCombatPolicy.MissionTeam.ALLIED;
		if ("hostile".equals(team))
			return VillageMissionCombatPolicy.MissionTeam.HOSTILE;
		if ("participant".equals(team))
			return VillageMissionCombatPolicy.MissionTeam.PARTICIPANT;
		// Any unrecognized or absent team id maps to NONE.
		return VillageMissionCombatPolicy.MissionTeam.NONE;
	}

	private static void removeMissionSquad(ServerPlayerEntity player) {
		if (player == null) return;
		// Entities are collected into an array before removal, so the world's entity stream is not
		// traversed while entities are being removed.
		Entity[] squad = player.func_71121_q().getEntities()
				.filter(ShinobiSquadSystem::isSquadNpc).toArray(Entity[]::new);
		for (Entity entity : squad) {
			if (entity instanceof ShinobiNpcEntity.CustomEntity
					&& player.func_110124_au().equals(
					((ShinobiNpcEntity.CustomEntity) entity).getOwnerUUID()))
				entity.func_70106_y();
		}
	}

	/**
	 * Uses the last point of the first objective that has a route. Returns null when no objective
	 * has one, and callers then skip staging and enforcement.
	 */
	private static VillageMissionDefinition.Point competitiveCenter(VillageMissionInstance instance) {
		for (VillageMissionDefinition.Objective objective : instance.definition.objectives) {
			if (!objective.route.isEmpty()) return objective.route.get(objective.route.size() - 1);
		}
		return null;
	}

	/**
	 * Villages are placed around the center by ordinal at 60 degree steps (PI / 3), 26 blocks out.
	 * Ordinal 0 stands at center.x + 26. Ordinal 3 stands opposite, at center.x - 26. Offline
	 * participants are skipped and take no slot.
	 */
	private static void stageCompetitivePlayers(ServerWorld world, VillageMissionInstance instance) {
		VillageMissionDefinition.Point center = competitiveCenter(instance);
		if (center == null || !sameDimension(world, center)) return;
		Map<String, Integer> positions = new HashMap<>();
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player == null) continue;
			int slot = positions.getOrDefault(participant.village, 0);
			positions.put(participant.village, slot + 1);
			double angle = VillageMissionTypes.VillageId.parse(participant.village).ordinal()
					* Math.PI / 3D;
			// This is a sideways offset along the ring. Slots 0 to 3 give -3.75, -1.25, 1.25 and
			// 3.75. Slot 4 wraps back onto slot 0's spot.
			double offset = ((slot % 4) - 1.5D) * 2.5D;
			double x = center.x + Math.cos(angle) * 26D - Math.sin(angle) * offset;
			double z = center.z + Math.sin(angle) * 26D + Math.cos(angle) * offset;
			player.func_200619_a(world, x, center.y + 1D, z,
					player.field_70177_z, player.field_70125_A);
		}
		attachCompetitiveSquads(world, instance);
	}

	private static void attachCompetitiveSquads(
			ServerWorld world, VillageMissionInstance instance) {
		Map<String, Integer> squadCounts = new HashMap<>();
		int total = 0;
		Entity[] squad = world.getEntities()
				.filter(ShinobiSquadSystem::isSquadNpc).toArray(Entity[]::new);
		for (Entity entity : squad) {
			if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) continue;
			ShinobiNpcEntity.CustomEntity npc =
					(ShinobiNpcEntity.CustomEntity) entity;
			UUID owner = npc.getOwnerUUID();
			VillageMissionInstance.Participant participant = owner == null ? null
					: instance.participants.get(owner);
			if (participant == null) continue;
			int count = squadCounts.getOrDefault(participant.village, 0);
			// Each village keeps at most 12 squad NPCs and the match keeps 24 in total. Extra NPCs
			// are removed rather than left outside the mission.
			if (count >= 12 || total >= 24) {
				npc.func_70106_y();
				continue;
			}
			npc.setMissionContext(instance.instanceId, "competitive_squad",
					"squad", participant.village);
			instance.actors.add(npc.func_110124_au());
			squadCounts.put(participant.village, count + 1);
			total++;
		}
	}

	/**
	 * The region is 64 blocks around the center, compared squared as 4096. Non-participants inside
	 * it are sent to their village warp, or 72 blocks along +x if they have no village.
	 */
	private static void enforceCompetitiveRegion(ServerWorld world, VillageMissionSavedData data,
			VillageMissionInstance instance) {
		VillageMissionDefinition.Point center = competitiveCenter(instance);
		if (center == null || !sameDimension(world, center)) return;
		double limit = 64D * 64D;
		for (ServerPlayerEntity player : world.func_217369_A()) {
			VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
			double distance = player.func_70092_e(center.x, center.y, center.z);
			if (participant == null && distance <= limit) {
				Membership membership = membership(player, false);
				if (membership.village != null)
					VillageWarpRegistry.teleportExact(player, membership.village.displayName());
				else player.func_70634_a(center.x + 72D, center.y, center.z);
				continue;
			}
			if (participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
					|| distance <= limit) continue;
			// The first exit pulls the player back to the center. The second eliminates them, so
			// boundaryStrikes only matters as a count of 1 or 2.
			participant.boundaryStrikes++;
			player.func_200619_a(world, center.x, center.y + 1D, center.z,
					player.field_70177_z, player.field_70125_A);
			if (participant.boundaryStrikes >= 2) {
				participant.state = VillageMissionTypes.ParticipantState.ELIMINATED;
				reconcileCarriedScrollVisual(player, false);
				removeMissionSquad(player);
				player.func_146105_b(new StringTextComponent(
						"You were eliminated for leaving the mission area."), false);
			} else {
				player.func_146105_b(new StringTextComponent(
						"Return to the mission area. Leaving again causes elimination."), false);
			}
		}
		Set<String> remaining = remainingVillages(instance);
		// A win is declared once exactly one village still has active or disconnected members. A
		// mission with a single participant is not resolved here, and neither is one where no
		// village remains.
		if (remaining.size() == 1 && instance.participants.size() > 1) {
			instance.winnerVillage = remaining.iterator().next();
			resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.SUCCESS);
		}
	}

	/**
	 * Only live-event missions move players back, and offline participants are skipped. An
	 * overworld return uses the stored coordinates and keeps the player's facing; any other
	 * dimension goes through the village warp instead.
	 */
	private static void returnParticipants(VillageMissionInstance instance, MinecraftServer server) {
		if (server == null || !instance.definition.liveEvent)
			return;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(participant.playerId);
			if (player == null) {
				continue;
			}
			if ("minecraft:overworld".equals(participant.returnDimension)) {
				ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
				if (overworld != null) {
					player.func_200619_a(overworld, participant.returnX, participant.returnY, participant.returnZ, player.field_70177_z, player.field_70125_A);
				}
			} else {
				VillageWarpRegistry.teleportExact(player, participant.village);
			}
		}
	}

	private static boolean sameDimension(ServerWorld world, VillageMissionDefinition.Point point) {
		// Matches only when the world's full id string equals the point's dimension exactly.
		return world.func_234923_W_().func_240901_a_().toString().equals(point.dimension);
	}

	/**
	 * Throws unless the entity, a non-blank key and a generation of at least 1 are all given.
	 * Entities other than mission NPCs and props are tagged with an empty objective id.
	 */
	public static void tagMaterialization(Entity entity, String stableKey, int generation) {
		if (entity == null || stableKey == null || stableKey.trim().isEmpty() || generation <= 0) {
			throw new IllegalArgumentException("Mission materialization identity is incomplete.");
		}
		String objectiveId = entity instanceof ShinobiNpcEntity.CustomEntity
				? ((ShinobiNpcEntity.CustomEntity) entity).getMissionObjectiveId()
				: entity instanceof VillageMissionObjectivePropEntity
						? ((VillageMissionObjectivePropEntity) entity).getMissionObjectiveId()
						: "";
		entity.getPersistentData().func_74778_a("iceeramen_village_mission_materialization_key",
				VillageMissionInstance.actorIdentity(objectiveId, stableKey));
		entity.getPersistentData().func_74768_a("iceeramen_village_mission_generation", generation);
	}

	public static int materializationGeneration(Entity entity) {
		// Untagged or null entities read as generation 0, and negative stored values are clamped
		// to 0.
		return entity == null ? 0
				: Math.max(0, entity.getPersistentData().func_74762_e("iceeramen_village_mission_generation"));
	}

	private static String materializationKey(Entity entity) {
		return entity == null ? ""
				: entity.getPersistentData().func_74779_i("iceeramen_village_mission_materialization_key");
	}

	private static boolean materializationGenerationMatches(Entity entity,
			VillageMissionInstance.MissionActorState state) {
		if (entity == null || state == null
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
			return false;
		}
		// An empty key means an untagged entity, which passes this check. A tagged entity may
		// carry either the raw state key or the combined objective-and-key identity.
		String key = materializationKey(entity);
		if (!key.isEmpty() && !state.key.equals(key)
				&& !VillageMissionInstance.actorIdentity(state.objectiveId, state.key).equals(key)) {
			return false;
		}
		int generation = materializationGeneration(entity);
		return VillageMissionMaterialization.matchesCanonical(
				state, entity.func_110124_au(), generation);
	}

	private static boolean canAdoptMaterialization(Entity entity, VillageMissionInstance.MissionActorState state) {
		if (entity == null || !entity.func_70089_S() || state == null
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
			return false;
		}
		String key = materializationKey(entity);
		if (!key.isEmpty() && !state.key.equals(key)
				&& !VillageMissionInstance.actorIdentity(state.objectiveId, state.key).equals(key)) {
			return false;
		}
		int generation = materializationGeneration(entity);
		// An untagged entity is adopted only while the state has no generation yet, or when it is
		// already the recorded entity.
		if (generation <= 0) {
			return state.generation <= 0 || (state.entityId != null
					&& state.entityId.equals(entity.func_110124_au()));
		}
		return VillageMissionMaterialization.acceptsLoaded(
				state, entity.func_110124_au(), generation);
	}

	private static boolean missingReplacementReady(ServerWorld world,
			VillageMissionInstance.MissionActorState state, long gameTime) {
		if (world == null || state == null || state.dimension.isEmpty()
				|| !world.func_234923_W_().func_240901_a_().toString().equals(state.dimension)) {
			return false;
		}
		BlockPos lastKnown = new BlockPos(state.x, state.y, state.z);
		if (state.entityId != null && world.func_217461_a(state.entityId) != null) {
			return false;
		}
		// The timer restarts when it was never started or lies in the future, so a world time that
		// went backwards cannot count as elapsed time.
		if (state.missingSinceTick <= 0L || state.missingSinceTick > gameTime) {
			state.missingSinceTick = gameTime;
			state.missingChecks = 0;
		}
		// If the last known chunk is not fully loaded, presence cannot be checked, so the code
		// waits 200 ticks (10 seconds at 20 ticks per second) instead.
		if (!VillageMissionChunkSafety.isFullChunkAvailable(world, lastKnown)) {
			return gameTime - state.missingSinceTick >= UNLOADED_ACTOR_REPLACEMENT_TICKS;
		}
		// With the chunk loaded, three separate checks that find no entity are needed before a
		// replacement is allowed.
		return ++state.missingChecks >= ACTOR_RESTORE_CONFIRMATION_CHECKS;
	}

	private static boolean isCurrentMaterialization(ShinobiNpcEntity.CustomEntity npc,
			VillageMissionInstance instance, String role, VillageMissionInstance.MissionActorState state) {
		if (npc == null || !npc.func_70089_S() || !npc.belongsToMission(instance.instanceId)
				|| !role.equals(npc.getMissionRole())) {
			return false;
		}
		VillageMissionDefinition.Objective current = instance.currentObjective();
		if (current == null || !actorExpectedByObjective(instance, current, role)) {
			return false;
		}
		if (instance.isActorKilled(current.id, role)) {
			return false;
		}
		// With no recorded state there is no generation to compare against, so any live NPC with
		// the right mission and role qualifies.
		if (state == null) {
			return true;
		}
		return canAdoptMaterialization(npc, state);
	}

	private static void observeObjectiveProp(ServerWorld world, VillageMissionInstance instance,
			VillageMissionObjectivePropEntity prop, VillageMissionInstance.MissionActorState state) {
		if (world == null || instance == null || prop == null || state == null
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
			return;
		}
		int generation = materializationGeneration(prop);
		// Untagged props get a generation of at least 1, because tagMaterialization rejects 0.
		if (generation <= 0) {
			generation = Math.max(1, state.generation);
			tagMaterialization(prop, state.key, generation);
		}
		VillageMissionMaterialization.admit(
				state, prop.func_110124_au(), generation, world.func_82737_E());
		state.dimension = world.func_234923_W_().func_240901_a_().toString();
		state.x = prop.func_226277_ct_();
		state.y = prop.func_226278_cu_();
		state.z = prop.func_226281_cx_();
		state.health = 1F;
		if (!instance.actors.contains(prop.func_110124_au())) {
			instance.actors.add(prop.func_110124_au());
		}
	}

	private static ShinobiNpcEntity.CustomEntity findActor(ServerWorld world, VillageMissionInstance instance, String role) {
		return findActor(world, instance, role, null);
	}

	/**
	 * A dead actor is never looked up. The search goes from the recorded entity id, to the known
	 * actor list, to a 32-block scan around the last known position. The scan runs only in the
	 * state's dimension and only when that chunk is fully loaded.
	 */
	private static ShinobiNpcEntity.CustomEntity findActor(ServerWorld world, VillageMissionInstance instance,
			String role, VillageMissionSavedData escortControllerData) {
		VillageMissionInstance.MissionActorState state = instance.actorState(role);
		if (state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
			return null;
		}
		if (state != null && state.entityId != null) {
			Entity entity = world.func_217461_a(state.entityId);
			if (entity instanceof ShinobiNpcEntity.CustomEntity
					&& isCurrentMaterialization((ShinobiNpcEntity.CustomEntity) entity, instance, role, state)) {
				ShinobiNpcEntity.CustomEntity accepted = acceptLoadedActor(
						world, instance, role, (ShinobiNpcEntity.CustomEntity) entity, state, false,
						escortControllerData);
				if (accepted != null) {
					return accepted;
				}
			}
		}
		// This iterates over a copy, because accepting an actor can add entries to or remove
		// entries from the actor list.
		for (UUID id : new ArrayList<>(instance.actors)) {
			Entity entity = world.func_217461_a(id);
			if (entity instanceof ShinobiNpcEntity.CustomEntity
					&& isCurrentMaterialization((ShinobiNpcEntity.CustomEntity) entity, instance, role, state)) {
				VillageMissionInstance.MissionActorState observed = state;
				if (observed == null) {
					observed = instance.actorState(role, ((ShinobiNpcEntity.CustomEntity) entity).getMissionObjectiveId(),
							((ShinobiNpcEntity.CustomEntity) entity).getTemplateId(),
							((ShinobiNpcEntity.CustomEntity) entity).getEncounterTeamId());
					// A newly created state is a persisted change, so the escort controller data
					// is marked.
					markEscortControllerChanges(escortControllerData, true);
				}
				ShinobiNpcEntity.CustomEntity accepted = acceptLoadedActor(
						world, instance, role, (ShinobiNpcEntity.CustomEntity) entity, observed, true,
						escortControllerData);
				if (accepted != null) {
					return accepted;
				}
			}
		}
		List<ShinobiNpcEntity.CustomEntity> tagged = new ArrayList<>();
		if (state != null && !state.dimension.isEmpty() && world.func_234923_W_().func_240901_a_().toString().equals(state.dimension)) {
			BlockPos lastKnown = new BlockPos(state.x, state.y, state.z);
			if (VillageMissionChunkSafety.isFullChunkAvailable(world, lastKnown)) {
				for (ShinobiNpcEntity.CustomEntity npc : world.func_225316_b(ShinobiNpcEntity.CustomEntity.class,
						new AxisAlignedBB(lastKnown).func_186662_g(32D), null)) {
					if (npc.belongsToMission(instance.instanceId) && role.equals(npc.getMissionRole())
							&& isCurrentMaterialization(npc, instance, role, state)) {
						tagged.add(npc);
					}
				}
			}
		}
		if (!tagged.isEmpty()) {
			// Keep the entity with the lowest UUID and discard the other copies.
			tagged.sort((left, right) -> left.func_110124_au().toString().compareTo(right.func_110124_au().toString()));
			ShinobiNpcEntity.CustomEntity adopted = tagged.get(0);
			// Every copy except the first is dropped from the actor list and removed from the
			// world.
			for (int index = 1; index < tagged.size(); index++) {
				if (instance.actors.remove(tagged.get(index).func_110124_au())) {
					markEscortControllerChanges(escortControllerData, true);
				}
				tagged.get(index).func_70106_y();
			}
			VillageMissionInstance.MissionActorState observed = state;
			if (observed == null) {
				observed = instance.actorState(role, adopted.getMissionObjectiveId(),
						adopted.getTemplateId(), adopted.getEncounterTeamId());
				markEscortControllerChanges(escortControllerData, true);
			}
			return acceptLoadedActor(world, instance, role, adopted, observed, true,
					escortControllerData);
		}
		return null;
	}

	/**
	 * Accepts a loaded actor as canonical once its pending placement validation is ready;
	 * an invalid placement removes the entity and marks the actor missing.
	 */
	private static ShinobiNpcEntity.CustomEntity acceptLoadedActor(ServerWorld world,
			VillageMissionInstance instance, String role,
			ShinobiNpcEntity.CustomEntity npc, VillageMissionInstance.MissionActorState state,
			boolean reconcileDuplicates, VillageMissionSavedData escortControllerData) {
		LoadedActorPlacementStatus placement = validatePendingLoadedActorPlacement(world, npc);
		if (placement == LoadedActorPlacementStatus.PENDING) {
			// Do not observe a quarantined spawn while its placement is still pending.
			return null;
		}
		if (placement == LoadedActorPlacementStatus.INVALID) {
			boolean persistedMutation = instance.actors.remove(npc.func_110124_au());
			npc.func_70106_y();
			// Only an active state that points at this entity, or at no entity, is marked missing.
			// A state already bound to another entity is left untouched.
			if (state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
					&& (state.entityId == null || state.entityId.equals(npc.func_110124_au()))) {
				VillageMissionMaterialization.markMissing(state, world.func_82737_E());
				persistedMutation = true;
			}
			markEscortControllerChanges(escortControllerData, persistedMutation);
			return null;
		}
		boolean persistedMutation = observeActorChanges(world, instance, npc, state);
		if (!instance.actors.contains(npc.func_110124_au())) {
			instance.actors.add(npc.func_110124_au());
			persistedMutation = true;
		}
		if (reconcileDuplicates) {
			persistedMutation |= removeKnownActorDuplicates(world, instance, role, npc);
		}
		markEscortControllerChanges(escortControllerData, persistedMutation);
		return npc;
	}

	private static boolean loadedObjectivePropValidationDelayElapsed(ServerWorld world,
			VillageMissionObjectivePropEntity prop) {
		// Props in another world are never treated as ready.
		if (world == null || prop == null || prop.field_70170_p != world) {
			return false;
		}
		net.minecraft.nbt.CompoundNBT data = prop.getPersistentData();
		if (!data.func_74767_n(
				"iceeramen_village_mission_validate_loaded_placement")) {
			// A prop that was never quarantined counts as ready straight away.
			return true;
		}
		long queued = Math.max(0L,
				data.func_74763_f("iceeramen_village_mission_validate_loaded_placement_tick"));
		// The check waits 20 ticks after queuing, and a negative age counts as 0.
		return Math.max(0L, world.func_82737_E() - queued) >= LOADED_PLACEMENT_VALIDATION_DELAY_TICKS;
	}

	private static void quarantineLoadedObjectivePropPlacement(
			VillageMissionObjectivePropEntity prop, long gameTime, boolean resetDelay) {
		if (prop == null) {
			return;
		}
		net.minecraft.nbt.CompoundNBT data = prop.getPersistentData();
		// Repeated quarantines keep the earliest tick unless resetDelay is set, so the 20-tick
		// delay is not pushed back each time.
		if (resetDelay || !data.func_74767_n(
				"iceeramen_village_mission_validate_loaded_placement")) {
			data.func_74772_a("iceeramen_village_mission_validate_loaded_placement_tick",
					Math.max(0L, gameTime));
		}
		data.func_74757_a(
				"iceeramen_village_mission_validate_loaded_placement", true);
	}

	private static void releaseLoadedObjectivePropPlacementQuarantine(
			VillageMissionObjectivePropEntity prop) {
		if (prop == null) {
			return;
		}
		net.minecraft.nbt.CompoundNBT data = prop.getPersistentData();
		data.func_82580_o("iceeramen_village_mission_validate_loaded_placement");
		data.func_82580_o("iceeramen_village_mission_validate_loaded_placement_tick");
	}

	public static boolean isLoadedObjectivePropPlacementValidationPending(VillageMissionObjectivePropEntity prop) {
		return prop != null && prop.getPersistentData().func_74767_n(
				"iceeramen_village_mission_validate_loaded_placement");
	}

	private enum LoadedActorPlacementStatus {
		READY, PENDING, INVALID
	}

	private static LoadedActorPlacementStatus validatePendingLoadedActorPlacement(ServerWorld world,
			ShinobiNpcEntity.CustomEntity npc) {
		// A missing, dead or cross-world NPC is rejected outright rather than left pending.
		if (world == null || npc == null || npc.field_70170_p != world || npc.field_70128_L || !npc.func_70089_S()) {
			return LoadedActorPlacementStatus.INVALID;
		}
		net.minecraft.nbt.CompoundNBT data = npc.getPersistentData();
		if (!data.func_74767_n(
				"iceeramen_village_mission_validate_loaded_placement")) {
			return LoadedActorPlacementStatus.READY;
		}
		long queued = Math.max(0L,
				data.func_74763_f("iceeramen_village_mission_validate_loaded_placement_tick"));
		long age = Math.max(0L, world.func_82737_E() - queued);
		// Validate only after the initial delay, once the NPC is on the ground or a longer timeout has passed.
		if (age < LOADED_PLACEMENT_VALIDATION_DELAY_TICKS || (!npc.func_233570_aj_() && age < LOADED_PLACEMENT_VALIDATION_FORCE_TICKS)) {
			return LoadedActorPlacementStatus.PENDING;
		}
		// This needs full chunks for the NPC's box grown by one block. While they are missing the
		// result stays pending, and it becomes invalid at 200 ticks. For example, an airborne NPC
		// at age 120 is checked, and if the chunks are still missing at age 200 it is rejected.
		if (!VillageMissionChunkSafety.areFullChunksAvailable(
				world, npc.func_174813_aQ().func_186662_g(1D))) {
			return age >= 200L ? LoadedActorPlacementStatus.INVALID
					: LoadedActorPlacementStatus.PENDING;
		}
		boolean valid = ShinobiNpcSpawnSafety.isMissionStandingPlacementValid(world, npc, true);
		// Only a valid placement releases the quarantine. An invalid result leaves the entity for
		// the caller to remove.
		if (valid) {
			releaseLoadedActorPlacementQuarantine(npc);
			return LoadedActorPlacementStatus.READY;
		}
		return LoadedActorPlacementStatus.INVALID;
	}

	private static void quarantineLoadedActorPlacement(
			ShinobiNpcEntity.CustomEntity npc, long gameTime) {
		if (npc == null) {
			return;
		}
		net.minecraft.nbt.CompoundNBT data = npc.getPersistentData();
		// Remember the original flags only once, so repeated quarantines keep the first snapshot.
		if (!data.func_150297_b(
				"iceeramen_village_mission_loaded_placement_quarantine", 10)) {
			net.minecraft.nbt.CompoundNBT previous = new net.minecraft.nbt.CompoundNBT();
			previous.func_74757_a("Invulnerable", npc.func_190530_aW());
			previous.func_74757_a("NoAi", npc.func_175446_cd());
			previous.func_74757_a("NoGravity", npc.func_189652_ae());
			previous.func_74757_a("NoClip", npc.field_70145_X);
			data.func_218657_a("iceeramen_village_mission_loaded_placement_quarantine", previous);
		}
		data.func_74757_a(
				"iceeramen_village_mission_validate_loaded_placement", true);
		// Unlike the prop version, every call restarts the delay.
		data.func_74772_a("iceeramen_village_mission_validate_loaded_placement_tick",
				Math.max(0L, gameTime));
		npc.func_184224_h(true);
		npc.func_94061_f(true);
		npc.func_189654_d(true);
		npc.field_70145_X = true;
		npc.func_213317_d(Vector3d.field_186680_a);
		npc.field_70133_I = true;
	}

	/**
	 * Restores the four flags from the snapshot taken at the first quarantine, then clears all
	 * quarantine data so later validation reports READY.
	 */
	private static void releaseLoadedActorPlacementQuarantine(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null) {
			return;
		}
		net.minecraft.nbt.CompoundNBT data = npc.getPersistentData();
		net.minecraft.nbt.CompoundNBT previous = data.func_74775_l(
				"iceeramen_village_mission_loaded_placement_quarantine");
		npc.func_184224_h(previous.func_74767_n("Invulnerable"));
		npc.func_94061_f(previous.func_74767_n("NoAi"));
		npc.func_189654_d(previous.func_74767_n("NoGravity"));
		npc.field_70145_X = previous.func_74767_n("NoClip");
		data.func_82580_o("iceeramen_village_mission_validate_loaded_placement");
		data.func_82580_o("iceeramen_village_mission_validate_loaded_placement_tick");
		data.func_82580_o("iceeramen_village_mission_loaded_placement_quarantine");
	}

	private static boolean isLoadedPlacementValidationPending(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && npc.getPersistentData().func_74767_n(
				"iceeramen_village_mission_validate_loaded_placement");
	}

	/**
	 * Removes every other NPC with this mission and role. The first pass covers known actors, the
	 * second covers a 32-block box around the canonical NPC. The checked set skips the canonical
	 * NPC and stops any entity being handled twice. The return value is true only if the actor
	 * list changed.
	 */
	private static boolean removeKnownActorDuplicates(ServerWorld world, VillageMissionInstance instance,
			String role, ShinobiNpcEntity.CustomEntity canonical) {
		boolean changed = false;
		Set<UUID> checked = new HashSet<>();
		checked.add(canonical.func_110124_au());
		for (UUID id : new ArrayList<>(instance.actors)) {
			if (!checked.add(id)) {
				continue;
			}
			Entity entity = world.func_217461_a(id);
			if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
				continue;
			}
			ShinobiNpcEntity.CustomEntity candidate = (ShinobiNpcEntity.CustomEntity) entity;
			if (candidate.belongsToMission(instance.instanceId) && role.equals(candidate.getMissionRole())) {
				changed |= instance.actors.remove(id);
				candidate.func_70106_y();
			}
		}
		for (ShinobiNpcEntity.CustomEntity candidate : world.func_225316_b(ShinobiNpcEntity.CustomEntity.class,
				canonical.func_174813_aQ().func_186662_g(32D), null)) {
			if (checked.add(candidate.func_110124_au()) && candidate.belongsToMission(instance.instanceId)
					&& role.equals(candidate.getMissionRole())) {
				changed |= instance.actors.remove(candidate.func_110124_au());
				candidate.func_70106_y();
			}
		}
		return changed;
	}

	/**
	 * A hostile NPC counts only if its generation matches the current state for its role, so stale
	 * copies do not hold an objective open.
	 */
	private static int countLivingHostileActors(ServerWorld world, VillageMissionInstance instance, String objectiveId) {
		int count = 0;
		for (UUID id : instance.actors) {
			Entity entity = world.func_217461_a(id);
			if (entity instanceof ShinobiNpcEntity.CustomEntity && entity.func_70089_S()) {
				ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
				VillageMissionInstance.MissionActorState state =
						instance.actorState(npc.getMissionRole());
				if (npc.belongsToMission(instance.instanceId) && objectiveId.equals(npc.getMissionObjectiveId())
						&& "hostile".equals(npc.getEncounterTeamId())
						&& state != null && materializationGenerationMatches(npc, state)) {
					count++;
				}
			}
		}
		return count;
	}

	private static void removeObjectiveActors(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective completed) {
		if (world == null || instance == null || completed == null) {
			return;
		}
		// Every loaded world is swept, because the objective's actors may be spread across
		// dimensions.
		for (ServerWorld loadedWorld : world.func_73046_m().func_212370_w()) {
			removeObjectiveActorsInWorld(loadedWorld, instance, completed);
		}
		// The loop runs over a copy, because removing states changes the map. Retained actors keep
		// their state and health entries.
		for (VillageMissionInstance.MissionActorState state : new ArrayList<>(instance.actorStates.values())) {
			if (!completed.id.equals(state.objectiveId)
					|| retainsActor(instance, completed, state.key)) {
				continue;
			}
			if (state.entityId != null) {
				instance.actors.remove(state.entityId);
			}
			instance.removeActorState(state);
			instance.actorHealth.remove(state.key);
		}
	}

	private static void removeObjectiveActorsInWorld(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective completed) {
		// Entity ids recorded in states are added even when they are missing from the actor list,
		// so those entities are still found and removed.
		Set<UUID> knownIds = new HashSet<>(instance.actors);
		for (VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
			if (completed.id.equals(state.objectiveId) && state.entityId != null) {
				knownIds.add(state.entityId);
			}
		}
		for (UUID id : knownIds) {
			Entity entity = world.func_217461_a(id);
			// Interactables tied to the completed objective are removed regardless of whether the
			// objective retains actors.
			if (entity != null && VillageMissionInteractables.isInteractable(entity)
					&& completed.id.equals(VillageMissionInteractables.objectiveId(entity))) {
				entity.func_70106_y();
				instance.actors.remove(id);
				continue;
			}
			if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
				continue;
			}
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
			if (!completed.id.equals(npc.getMissionObjectiveId())
					|| retainsActor(instance, completed, npc.getMissionRole())) {
				continue;
			}
			// Route traversal is turned off before the NPC is removed.
			ChakraClimbSystem.disableNpcRouteTraversal(npc);
			entity.func_70106_y();
			instance.actors.remove(id);
		}
	}

	/**
	 * Keeps an actor across objective changes if it is the retaining escort of this objective, the
	 * protect target of the next objective, or persistent in any objective up to and including the
	 * current one. An empty objective actor key means "escort".
	 */
	private static boolean retainsActor(VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
			String actorKey) {
		if (instance == null || objective == null || actorKey == null || actorKey.isEmpty())
			return false;
		String escortKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
		if (objective.retainActor && actorKey.equals(escortKey))
			return true;
		int completedIndex = instance.objectiveIndex;
		// The next objective's protect target must survive the current objective, or there would
		// be nothing left to protect.
		if (completedIndex + 1 < instance.definition.objectives.size()
				&& actorKey.equals(instance.definition.objectives.get(completedIndex + 1).protectActor))
			return true;
		// Bounded by both the current index and the list size, so an index past the end cannot
		// throw.
		for (int index = 0; index <= completedIndex && index < instance.definition.objectives.size(); index++) {
			if (persistentActor(instance.definition.objectives.get(index), actorKey))
				return true;
		}
		return false;
	}

	private static boolean persistentActor(VillageMissionDefinition.Objective objective, String actorKey) {
		for (VillageMissionDefinition.ActorSpec actor : objective.actors) {
			// Also matches numbered variants: key "guard" matches "guard_2" but not "guardian".
			if (actor.persistent && (actor.key.equals(actorKey) || actorKey.startsWith(actor.key + "_")))
				return true;
		}
		return false;
	}

	/**
	 * Cancels pending interactions first, then removes every entity the instance knows of. Ids
	 * come from both the actor set and the actor states, because either can hold an id the other
	 * lacks.
	 */
	private static void cleanup(VillageMissionInstance instance, MinecraftServer server) {
		VillageMissionInteractionService.cancelInstance(instance.instanceId);
		Set<UUID> knownIds = new HashSet<>(instance.actors);
		for (VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
			if (state.entityId != null)
				knownIds.add(state.entityId);
		}
		// Every world is searched because no dimension is stored with the ids.
		for (ServerWorld world : server.func_212370_w()) {
			for (UUID id : knownIds) {
				Entity entity = world.func_217461_a(id);
				// Route traversal is switched off before removal, while the entity is still
				// reachable.
				if (entity instanceof LivingEntity)
					ChakraClimbSystem.disableNpcRouteTraversal((LivingEntity) entity);
				if (entity != null)
					entity.func_70106_y();
			}
		}
		// Clearing ids afterwards keeps states from pointing at removed entities.
		instance.actors.clear();
		for (VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
			state.entityId = null;
		}
	}

	/**
	 * Empty unless the escort is alive in this world and inside the checkpoint radius. Result is
	 * sorted by distance to the checkpoint, then by UUID, so the order is stable between ticks.
	 */
	private static List<ServerPlayerEntity> eligibleEscortAmbushParticipants(ServerWorld world,
			VillageMissionInstance instance, ShinobiNpcEntity.CustomEntity escort, BlockPos checkpointAnchor,
			double activationRadius) {
		List<ServerPlayerEntity> eligible = new ArrayList<>();
		if (world == null || instance == null || escort == null || !escort.func_70089_S() || escort.field_70128_L
				|| escort.field_70170_p != world || checkpointAnchor == null)
			return eligible;
		// Block centre at foot height: anchor (10, 64, -3) gives (10.5, 64, -2.5).
		double checkpointX = checkpointAnchor.func_177958_n() + 0.5D;
		double checkpointY = checkpointAnchor.func_177956_o();
		double checkpointZ = checkpointAnchor.func_177952_p() + 0.5D;
		// A negative radius is clamped to 0, which admits only an exact-position match.
		double checkpointRadius = Math.max(0.0D, activationRadius);
		double checkpointRadiusSq = checkpointRadius * checkpointRadius;
		if (escort.func_70092_e(checkpointX, checkpointY, checkpointZ) > checkpointRadiusSq)
			return eligible;
		// Participants must also stay within 40 blocks of the escort.
		double escortRadiusSq = ESCORT_PARTICIPANT_RADIUS * ESCORT_PARTICIPANT_RADIUS;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player == null || player.field_70170_p != world || player.field_70128_L || !player.func_70089_S()
					|| player.func_175149_v())
				continue;
			// The player has to be inside the checkpoint radius as well.
			if (player.func_70092_e(checkpointX, checkpointY, checkpointZ) > checkpointRadiusSq)
				continue;
			if (player.func_70068_e(escort) <= escortRadiusSq)
				eligible.add(player);
		}
		eligible.sort((left, right) -> {
			int distance = Double.compare(left.func_70092_e(checkpointX, checkpointY, checkpointZ),
					right.func_70092_e(checkpointX, checkpointY, checkpointZ));
			if (distance != 0)
				return distance;
			return left.func_110124_au().compareTo(right.func_110124_au());
		});
		return eligible;
	}

	/**
	 * Null when no live, non-spectating active participant is in this world. With equal distances,
	 * the first participant found wins because the comparison is strict.
	 */
	private static ServerPlayerEntity nearestActiveParticipant(ServerWorld world, VillageMissionInstance instance,
			BlockPos reference) {
		if (world == null || instance == null || reference == null)
			return null;
		ServerPlayerEntity nearest = null;
		double nearestDistanceSq = Double.MAX_VALUE;
		double x = reference.func_177958_n() + 0.5D;
		double y = reference.func_177956_o();
		double z = reference.func_177952_p() + 0.5D;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player == null || player.field_70170_p != world || player.field_70128_L || !player.func_70089_S()
					|| player.func_175149_v())
				continue;
			double distanceSq = player.func_70092_e(x, y, z);
			if (distanceSq < nearestDistanceSq) {
				nearest = player;
				nearestDistanceSq = distanceSq;
			}
		}
		return nearest;
	}

	/**
	 * The nearest participant is the only one that can pass the radius test, so checking it alone
	 * is enough. A non-finite or non-positive radius always gives null.
	 */
	private static ServerPlayerEntity nearestActiveParticipantWithin(ServerWorld world, VillageMissionInstance instance,
			BlockPos reference, double radius) {
		if (reference == null || !Double.isFinite(radius) || radius <= 0.0D)
			return null;
		ServerPlayerEntity participant = nearestActiveParticipant(world, instance, reference);
		if (participant == null)
			return null;
		double x = reference.func_177958_n() + 0.5D;
		double y = reference.func_177956_o();
		double z = reference.func_177952_p() + 0.5D;
		return participant.func_70092_e(x, y, z) <= radius * radius ? participant : null;
	}

	/**
	 * Horizontal distance only, so height differences never exclude a player. Ties are broken by
	 * the UUID string, not by UUID.compareTo as in the ambush list.
	 */
	private static List<ServerPlayerEntity> activeParticipantsWithin(ServerWorld world,
			VillageMissionInstance instance, BlockPos reference, double radius) {
		List<ServerPlayerEntity> eligible = new ArrayList<>();
		if (world == null || instance == null || reference == null || !Double.isFinite(radius) || radius <= 0.0D)
			return eligible;
		double x = reference.func_177958_n() + 0.5D;
		double z = reference.func_177952_p() + 0.5D;
		double radiusSq = radius * radius;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player == null || player.field_70170_p != world || player.field_70128_L || !player.func_70089_S()
					|| player.func_175149_v())
				continue;
			if (horizontalDistanceSq(player.func_226277_ct_(), player.func_226281_cx_(), x, z) > radiusSq)
				continue;
			eligible.add(player);
		}
		eligible.sort((left, right) -> {
			int distance = Double.compare(
					horizontalDistanceSq(left.func_226277_ct_(), left.func_226281_cx_(), x, z),
					horizontalDistanceSq(right.func_226277_ct_(), right.func_226281_cx_(), x, z));
			if (distance != 0)
				return distance;
			return left.func_110124_au().toString().compareTo(right.func_110124_au().toString());
		});
		return eligible;
	}

	/**
	 * Squared XZ distance: (3, 0) to (0, 4) gives 9 + 16 = 25.
	 */
	static double horizontalDistanceSq(double firstX, double firstZ, double secondX, double secondZ) {
		double x = firstX - secondX;
		double z = firstZ - secondZ;
		return x * x + z * z;
	}

	/**
	 * Always at least 1. A missing state or zero attempts counts as the first attempt.
	 */
	private static int spawnAttemptOrdinal(VillageMissionInstance instance, String actorKey) {
		VillageMissionInstance.MissionActorState state = instance == null || actorKey == null
				? null : instance.actorState(actorKey);
		return state == null ? 1 : Math.max(1, state.spawnAttempts);
	}

	private static boolean escortAmbushHolding(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		// Clamped to the last route point. An empty route gives -1, so nothing is holding.
		int index = Math.min(instance.routeIndex, objective.route.size() - 1);
		return index >= 0 && checkpointEncounterStarted(instance, objective, index)
				&& VillageMissionSpawnRoster.checkpointRemaining(instance, objective, index) > 0;
	}

	/**
	 * True if the escort was ever materialized, is marked missing, or is active with a live entity
	 * id.
	 */
	private static boolean previouslyMaterializedEscort(VillageMissionInstance.MissionActorState state) {
		return state != null && (state.materializedAtTick > 0L
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.MISSING
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE && state.entityId != null);
	}

	private static boolean escortCatchUpDestinationAllowed(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, double fromX, double fromZ, BlockPos destination) {
		if (instance.state != VillageMissionTypes.MissionState.ACTIVE || objective != instance.currentObjective()
				|| escortAmbushHolding(instance, objective) || objective.route.isEmpty())
			return false;
		int index = Math.min(instance.routeIndex, objective.route.size() - 1);
		VillageMissionDefinition.Point checkpoint = objective.route.get(index);
		// Checkpoints with an encounter use at least 18 blocks: activationRadius 12 gives 18, 24
		// gives 24.
		double radius = VillageMissionEncounterProfile.hasCheckpointEncounter(objective, index)
				? Math.max(18.0D, objective.activationRadius) : objective.radius;
		// A catch-up move must not carry the escort across the current checkpoint.
		return !VillageMissionEscortNavigation.crossesCheckpoint(fromX, fromZ,
				destination.func_177958_n() + 0.5D, destination.func_177952_p() + 0.5D,
				checkpoint.x, checkpoint.z, radius);
	}

	private static boolean tryEscortCatchUp(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ShinobiNpcEntity.CustomEntity escort,
			VillageMissionInstance.MissionActorState state, ServerPlayerEntity guide, BlockPos preferred) {
		long now = world.func_82737_E();
		// Pulls back a schedule more than one second ahead, so a stale far-future tick cannot
		// block catch-up indefinitely.
		if (state.escortNextCatchUpTick > now + 20L)
			// A scheduled tick too far ahead is pulled back to the current time.
			state.escortNextCatchUpTick = now;
		if (!VillageMissionEscortNavigation.catchUpDue(escort.func_70068_e(guide), now,
				state.escortFarSince, state.lastProgressTick, state.escortNextCatchUpTick))
			return false;
		// Only an active, unrooted escort that matches the tracked materialization is moved.
		if (escort.func_175446_cd() || CombatControlStatusSystem.isMovementRooted(escort)
				|| isLoadedPlacementValidationPending(escort)
				|| state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
				|| !escort.func_110124_au().equals(state.entityId)
				|| !materializationGenerationMatches(escort, state))
			return false;
		// No catch-up while a checkpoint ambush is still holding the escort.
		if (escortAmbushHolding(instance, objective)) return false;

		// Set before the remaining checks, so a blocked destination, missing template or failed
		// relocation retries after 10 ticks.
		state.escortNextCatchUpTick = now + 10L;
		if (!escortCatchUpDestinationAllowed(instance, objective,
				escort.func_226277_ct_(), escort.func_226281_cx_(), preferred)) {
			state.escortFollowStatus = "return_to_checkpoint";
			state.escortCatchUpBlocker = "uncleared_checkpoint";
			return false;
		}
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(state.templateId);
		if (template == null) {
			state.escortCatchUpBlocker = "invalid_template";
			return false;
		}
		// Captured before relocation so every candidate is judged against the escort's pre-move
		// position.
		double fromX = escort.func_226277_ct_();
		double fromZ = escort.func_226281_cx_();
		// The attempt counter is incremented before the request is built, so the first catch-up
		// uses ordinal 1.
		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(
				world, guide, template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition, guide),
				"village_mission_escort", instance.instanceId, objective.id, state.key, "allied",
				state.generation, false)
				.withEscortCatchUp(guide, preferred, candidate -> escortCatchUpDestinationAllowed(
						instance, objective, fromX, fromZ, candidate))
				.withAttemptOrdinal(++state.escortCatchUpAttempts);
		if (!ShinobiEncounterSpawner.relocateMissionActorVisible(request, escort)) {
			state.escortFollowStatus = "waiting_for_safe_catch_up";
			state.escortCatchUpBlocker = request.relocationFailure();
			return false;
		}
		clearEscortRecovery(escort);
		clearEscortPathRequest(escort);
		ChakraClimbSystem.disableNpcRouteTraversal(escort);
		// A successful move waits 20 ticks, twice the failure backoff.
		state.escortNextCatchUpTick = now + 20L;
		// -1 clears the far-since marker, so the far timer restarts from the next time the escort
		// falls behind.
		state.escortFarSince = -1L;
		state.escortCatchUpBlocker = "";
		state.escortFollowStatus = "caught_up";
		state.escortGuideDistance = escort.func_70032_d(guide);
		updateEscortActorLocation(state, escort.func_226277_ct_(), escort.func_226278_cu_(),
				escort.func_226281_cx_(), world.func_234923_W_().func_240901_a_().toString());
		updateEscortActorProgress(state, Math.sqrt(escort.func_70092_e(
				preferred.func_177958_n() + 0.5D, preferred.func_177956_o(),
				preferred.func_177952_p() + 0.5D)), now, 0);
		updateEscortLastProgress(instance, now);
		return true;
	}

	/**
	 * Unknown or empty failure codes fall back to the generic wording.
	 */
	public static String spawnWaitDescription(VillageMissionInstance.MissionActorState state) {
		if (state == null) return "";
		String reason = state.lastSpawnFailure;
		if ("spawn_scheduler_deferred".equals(reason)) return "Waiting for an NPC spawn turn";
		if ("chunk_unavailable".equals(reason)) return "Waiting for nearby terrain to load";
		if ("no_visible_position".equals(reason) || "no_eligible_visible_participant".equals(reason))
			return "Finding a visible NPC position nearby";
		if ("entity_admission_failed".equals(reason)) return "Retrying an NPC rejected by the server";
		return "Finding safe, visible ground for a missing NPC";
	}

	private static void adjustRejectedMaterializationAttempt(
			VillageMissionInstance.MissionActorState state,
			ShinobiEncounterSpawner.MissionActorSpawnResult result, long gameTime) {
		if (state == null || result == null) return;
		String reason = result.retryReason();
		// A scheduler deferral is not a real failure and retries on the next tick.
		if ("spawn_scheduler_deferred".equals(reason)) {
			VillageMissionMaterialization.deferSchedulerAttempt(state, gameTime, 1L);
			return;
		}
		// An invalid requirement waits 200 ticks. Other rejections retry after 4.
		VillageMissionMaterialization.rescheduleRejectedAttempt(state, gameTime,
				result.getOutcome() == ShinobiEncounterSpawner.MissionActorPlacementOutcome.REJECTED_INVALID_REQUIREMENT
						? 200L : MATERIALIZATION_TRANSIENT_RETRY_TICKS,
				reason);
	}

	/**
	 * A placed result always wins. Otherwise the higher-priority deferral is kept, and the current
	 * one is kept on a tie.
	 */
	private static ShinobiEncounterSpawner.MissionActorSpawnResult preferredDeferredSpawnResult(
			ShinobiEncounterSpawner.MissionActorSpawnResult current,
			ShinobiEncounterSpawner.MissionActorSpawnResult candidate) {
		if (candidate == null) return current;
		if (current == null || candidate.isPlaced()) return candidate;
		return deferredOutcomePriority(candidate.getOutcome())
				> deferredOutcomePriority(current.getOutcome()) ? candidate : current;
	}

	/**
	 * Higher means more informative about why placement failed. Any other outcome ranks 0.
	 */
	private static int deferredOutcomePriority(
			ShinobiEncounterSpawner.MissionActorPlacementOutcome outcome) {
		if (outcome == ShinobiEncounterSpawner.MissionActorPlacementOutcome.REJECTED_INVALID_REQUIREMENT)
			return 4;
		if (outcome == ShinobiEncounterSpawner.MissionActorPlacementOutcome.DEFERRED_CHUNK_UNAVAILABLE)
			return 3;
		if (outcome == ShinobiEncounterSpawner.MissionActorPlacementOutcome.DEFERRED_NO_SAFE_POSITION)
			return 2;
		if (outcome == ShinobiEncounterSpawner.MissionActorPlacementOutcome.DEFERRED_NO_VISIBLE_POSITION)
			return 1;
		return 0;
	}

	private static boolean participantNear(ServerWorld world, VillageMissionInstance instance, double x, double y,
			double z, double radius) {
		double radiusSq = radius * radius;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player != null && player.field_70170_p == world && !player.field_70128_L && player.func_70089_S()
					&& !player.func_175149_v() && player.func_70092_e(x, y, z) <= radiusSq)
				return true;
		}
		return false;
	}

	/**
	 * True leaves the NPC as it is; false means it does not belong to a live mission. Non-mission
	 * and clan NPCs always return true. Village mission actors outside the overworld, with an
	 * unparsable instance id, or tied to a missing or finished instance return false.
	 */
	public static boolean reconcileLoadedMissionActor(ServerWorld world, ShinobiNpcEntity.CustomEntity npc) {
		// Clan mission actors and NPCs without a mission instance are left alone.
		if (world == null || npc == null)
			return true;
		if (ClanMissionSystem.isClanMissionActor(npc))
			return true;
		if (npc.getMissionInstanceId().isEmpty())
			return true;
		if (world.func_234923_W_() != World.field_234918_g_)
			return false;
		final UUID instanceId;
		try {
			instanceId = UUID.fromString(npc.getMissionInstanceId());
		} catch (IllegalArgumentException exception) {
			return false;
		}
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getInstance(instanceId);
		if (instance == null || instance.isTerminal())
			return false;
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		String actorKey = npc.getMissionRole();
		if (objective == null || actorKey.isEmpty() || !actorExpectedByObjective(instance, objective, actorKey))
			return false;
		VillageMissionSpawnRoster.Requirement currentRequirement =
				VillageMissionSpawnRoster.find(instance.definition, objective, actorKey);
		// Actors retained from an earlier objective may be adopted under the current one.
		boolean retainedFromEarlierObjective = currentRequirement != null
				&& currentRequirement.kind == VillageMissionSpawnRoster.Kind.RETAINED_NPC;
		// An NPC tagged for a different objective is accepted only when the current objective
		// retains it.
		if (!objective.id.equals(npc.getMissionObjectiveId()) && !retainedFromEarlierObjective)
			return false;
		VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
		String killedObjectiveId = state == null ? objective.id : state.objectiveId;
		if (instance.isActorKilled(killedObjectiveId, actorKey)
				|| state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
			// A killed actor is dropped from the instance, and the saved data is marked dirty so
			// the removal persists.
			instance.actors.remove(npc.func_110124_au());
			data.func_76185_a();
			return false;
		}
		// No state yet: it is rebuilt from the NPC's own tags, and any team other than "hostile"
		// becomes "allied".
		if (state == null)
			state = instance.actorState(actorKey, npc.getMissionObjectiveId(), npc.getTemplateId(),
					"hostile".equals(npc.getEncounterTeamId()) ? "hostile" : "allied");
		if (!canAdoptMaterialization(npc, state)) {
			instance.actors.remove(npc.func_110124_au());
			data.func_76185_a();
			return false;
		}
		// Only NPCs restored from saved data go on to be retagged, registered and quarantined.
		// Freshly spawned ones stop here.
		if (!npc.wasLoadedFromSavedData())
			return true;

		// Move the loaded NPC onto the current objective and team when they differ.
		String templateId = npc.getTemplateId();
		String team = "hostile".equals(npc.getEncounterTeamId()) ? "hostile" : "allied";
		String objectiveId = objective.id;
		if (!objectiveId.equals(npc.getMissionObjectiveId()) || !team.equals(npc.getEncounterTeamId())) {
			npc.setMissionContext(instance.instanceId, objectiveId, actorKey, team);
			state = instance.actorState(actorKey, objectiveId, templateId, team);
			// Generation is at least 1 even for a newly created state.
			tagMaterialization(npc, actorKey, Math.max(1, state.generation));
		}
		// The interaction contact is configured as a contact. Every other actor is registered, and
		// the escort is configured first.
		if ((objective.type == VillageMissionTypes.ObjectiveType.INTERACT
				|| objective.type == VillageMissionTypes.ObjectiveType.DELIVER)
				&& actorKey.equals(interactionActorKey(objective))) {
			configureMissionContact(world, instance, objective, npc);
		} else {
			String escortKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
			if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT
					&& actorKey.equals(escortKey)) {
				configureMissionEscort(instance, objective, npc);
			}
			registerActor(world, instance, npc, objectiveId, actorKey, templateId, team);
		}
		// Quarantined at the current tick so its loaded position is validated before it is moved.
		quarantineLoadedActorPlacement(npc, world.func_82737_E());
		data.func_76185_a();
		return true;
	}

	private static boolean participantNearRoutePoint(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Point point, double radius) {
		BlockPos activation = routeActivationPoint(world, point, 4);
		if (activation == null)
			return false;
		return participantNear(world, instance, activation.func_177958_n() + 0.5D, activation.func_177956_o(),
				activation.func_177952_p() + 0.5D, radius);
	}

	private static BlockPos routeActivationPoint(ServerWorld world, VillageMissionDefinition.Point point, int radius) {
		if (world == null || point == null || !sameDimension(world, point))
			return null;
		BlockPos safe = resolvedRoutePoint(world, point, radius);
		// Falls back to the raw point when no safe position is found, so activation checks still
		// have a location.
		return safe == null ? new BlockPos(point.x, point.y, point.z) : safe;
	}

	/**
	 * Unlike the activation point, this returns null when no safe position exists.
	 */
	private static BlockPos resolvedRoutePoint(ServerWorld world, VillageMissionDefinition.Point point, int radius) {
		if (world == null || point == null || !sameDimension(world, point))
			return null;
		return ShinobiEncounterSpawner.findSafeMissionPosition(world, new BlockPos(point.x, point.y, point.z), radius);
	}

	/**
	 * Fixed 4-block search with no fallback to the raw point.
	 */
	private static BlockPos navigationRoutePoint(ServerWorld world, VillageMissionDefinition.Point point) {
		if (world == null || point == null || !sameDimension(world, point))
			return null;
		return ShinobiEncounterSpawner.findSafeMissionPosition(world, new BlockPos(point.x, point.y, point.z), 4);
	}

	private static ServerWorld firstOnlineParticipantWorld(VillageMissionInstance instance, MinecraftServer server) {
		if (instance == null || server == null) {
			return null;
		}

		for (UUID playerId : instance.participants.keySet()) {
			ServerPlayerEntity candidate = server.func_184103_al().func_177451_a(playerId);
			if (candidate != null) {
				return candidate.func_71121_q();
			}
		}

		return null;
	}

	/**
	 * The index wraps around the objective's spawn points: with 3 points, index 4 uses point 1. A
	 * point in another dimension rejects the spawn rather than trying the next point.
	 */
	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnCombatActor(ServerWorld world, VillageMissionInstance instance, ServerPlayerEntity leader, VillageMissionDefinition.Objective objective, ShinobiNpcTemplate template, int index, String actorKey, int generation) {
		if (!objective.spawnPoints.isEmpty()) {
			VillageMissionDefinition.Point point = objective.spawnPoints.get(index % objective.spawnPoints.size());
			if (!sameDimension(world, point)) {
				return ShinobiEncounterSpawner.rejectedMissionActorRequirement("invalid_combat_spawn_dimension");
			}

			return spawnAuthoredMissionActor(world, instance, leader, objective, template, point, actorKey, "hostile", generation, true, index);
		}

		return ShinobiEncounterSpawner.rejectedMissionActorRequirement("missing_combat_spawn_points");
	}

	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnAuthoredMissionActor(ServerWorld world, VillageMissionInstance instance, ServerPlayerEntity owner, VillageMissionDefinition.Objective objective, ShinobiNpcTemplate template, VillageMissionDefinition.Point point, String actorKey, String team, int generation, boolean hostile, int spawnIndex) {
		if (point == null || !sameDimension(world, point)) {
			return ShinobiEncounterSpawner.rejectedMissionActorRequirement("invalid_authored_spawn_point");
		}

		BlockPos authored = new BlockPos(point.x, point.y, point.z);
		BlockPos activationAnchor = authored;
		if (!objective.route.isEmpty()) {
			VillageMissionDefinition.Point activation = objective.route.get(objective.route.size() - 1);
			if (sameDimension(world, activation)) {
				activationAnchor = new BlockPos(activation.x, activation.y, activation.z);
			}
		}

		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(world, owner, template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner), "village_mission", instance.instanceId, objective.id, actorKey, team, generation, hostile).withAuthoredPosition(authored).withLocalSearch(authored, 8).withFallbackIndex(spawnIndex).withAttemptOrdinal(spawnAttemptOrdinal(instance, actorKey)).withEligiblePendingTicks(instance.actorState(actorKey).eligiblePendingTicks);

		List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, activationAnchor, objective.activationRadius);
		if (!participants.isEmpty()) {
			request.withVisibilityParticipants(participants, activationAnchor, objective.activationRadius);
			request.withParticipantFallback(participants.get(0), activationAnchor, objective.activationRadius, spawnIndex);
		}

		return ShinobiEncounterSpawner.spawnMissionActorResult(request);
	}

	/**
	 * Places at most one new actor per call. Returns true if any expected actor already exists or
	 * was spawned. Templates that are not registered are skipped silently.
	 */
	private static boolean spawnActorSpecs(ServerWorld world, VillageMissionInstance instance, ServerPlayerEntity leader, VillageMissionDefinition.Objective objective) {
		// hostileIndex counts every hostile across all specs in declaration order, including ones
		// past the limit. The limit therefore keeps the first N hostiles overall, not N per spec.
		int hostileSpawnLimit = VillageMissionDifficulty.spawnLimit(objective, instance.objectiveProgress);
		int hostileIndex = 0;
		boolean materialized = false;
		for (VillageMissionDefinition.ActorSpec spec : objective.actors) {
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(spec.templateId);
			if (template == null) {
				continue;
			}

			List<VillageMissionDefinition.Point> points = spec.spawnPoints.isEmpty() ? objective.spawnPoints : spec.spawnPoints;
			for (int index = 0; index < spec.count; index++) {
				boolean hostile = "hostile".equals(spec.role);
				int actorHostileIndex = hostile ? hostileIndex++ : -1;
				if (hostile && actorHostileIndex >= hostileSpawnLimit) {
					continue;
				}

				// A single actor keeps the spec key. Several get numbered keys: key "guard" with
				// count 3 gives guard_1, guard_2, guard_3. Keys must stay stable across calls so
				// findActor and saved state match them.
				String actorKey = spec.count == 1 ? spec.key : spec.key + "_" + (index + 1);
				String team = hostile ? "hostile" : "allied";
				VillageMissionInstance.MissionActorState state = instance.actorState(actorKey, objective.id, template.getId(), team);
				if (findActor(world, instance, actorKey) != null) {
					materialized = true;
					continue;
				}
				if (!VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(objective.id, actorKey), world.func_82737_E()) || points.isEmpty()) {
					continue;
				}

				VillageMissionDefinition.Point point = points.get(index % points.size());
				if (!sameDimension(world, point)) {
					continue;
				}
				if (!claimMaterializationAttempt(world, instance, actorKey)) {
					continue;
				}
				// Health is saved from an earlier materialization; 0 or below means none was
				// recorded, so the template's own health is kept. It is applied before
				// registerActor, whose observation then records the restored value instead of the
				// fresh spawn's.
				float preservedHealth = state.health;
				VillageMissionMaterialization.beginAttempt(state, world.func_82737_E(), MATERIALIZATION_RETRY_TICKS);
				ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult = spawnAuthoredMissionActor(world, instance, leader, objective, template, point, actorKey, team, state.generation, hostile, index);
				ShinobiNpcEntity.CustomEntity npc = spawnResult.getActor();
				if (npc != null) {
					if (preservedHealth > 0.0F) {
						npc.func_70606_j(Math.min(npc.func_110138_aP(), preservedHealth));
					}
					npc.func_174805_g(true);
					registerActor(world, instance, npc, objective.id, actorKey, template.getId(), team);
					materialized = true;
				} else {
					VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
					adjustRejectedMaterializationAttempt(state, spawnResult, world.func_82737_E());
				}
				// At most one spawn attempt per call.
				return materialized;
			}

		}

		return materialized;
	}

	private static boolean isProtectedActor(VillageMissionDefinition.Objective objective, String actorKey) {
		return objective != null && actorKey != null && !actorKey.isEmpty() && actorKey.equals(objective.protectActor);
	}

	private static void snapshotActorHealth(ServerWorld world, VillageMissionInstance instance) {
		for (UUID actorId : new ArrayList<>(instance.actors)) {
			Entity candidate = world.func_217461_a(actorId);
			if (!(candidate instanceof ShinobiNpcEntity.CustomEntity) || !candidate.func_70089_S()) continue;

			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) candidate;
			String actorKey = npc.getMissionRole();
			if (actorKey.isEmpty()) {
				continue;
			}
			VillageMissionInstance.MissionActorState state = instance.actorState(actorKey, npc.getMissionObjectiveId(), npc.getTemplateId(), npc.getEncounterTeamId());
			observeActor(world, instance, npc, state);
		}
	}

	private static void registerActor(ServerWorld world, VillageMissionInstance instance, ShinobiNpcEntity.CustomEntity npc, String objectiveId, String actorKey, String templateId, String role) {
		// The previous state is read before the objective-binding call below, which can rebind it.
		// objectiveChanged therefore compares against the objective the actor had before this
		// registration.
		VillageMissionInstance.MissionActorState previous = instance.actorState(actorKey);
		boolean objectiveChanged = previous != null && !objectiveId.equals(previous.objectiveId);
		VillageMissionInstance.MissionActorState state = instance.actorState(actorKey, objectiveId, templateId, role);
		// An actor already dead or killed for this objective is removed again instead of being
		// revived by a reload or a late spawn.
		if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || instance.isActorKilled(objectiveId, actorKey)) {
			npc.func_70106_y();
			return;
		}

		int generation = materializationGeneration(npc);
		// An untagged entity (generation 0 or below) takes the state's generation, at least 1, so
		// the acceptance check has a value to compare.
		if (generation <= 0) {
			generation = Math.max(1, state.generation);
			tagMaterialization(npc, actorKey, generation);
		}
		// Entities the materialization state does not accept for this id and generation are
		// removed. This keeps one live entity per actor key.
		if (!VillageMissionMaterialization.acceptsLoaded(state, npc.func_110124_au(), generation)) {
			npc.func_70106_y();
			return;
		}

		npc.setMissionContext(instance.instanceId, objectiveId, actorKey, role);
		tagMaterialization(npc, actorKey, generation);
		state.objectiveId = objectiveId;
		state.templateId = templateId;
		state.role = role;
		state.lifecycle = VillageMissionInstance.ActorLifecycle.ACTIVE;
		// After an objective change, escort progress restarts from the instance's route index.
		// bestDistance at MAX_VALUE makes the next measured distance count as progress.
		if (objectiveChanged) {
			state.resetEscortFollowing();
			state.checkpoint = instance.routeIndex;
			state.bestDistance = Double.MAX_VALUE;
			state.lastProgressTick = world.func_82737_E();
			state.recoveryStage = 0;
		}
		VillageMissionMaterialization.admit(state, npc.func_110124_au(), generation, world.func_82737_E());
		observeActor(world, instance, npc, state);

		// instance.actors holds each entity id at most once.
		if (!instance.actors.contains(npc.func_110124_au())) {
			instance.actors.add(npc.func_110124_au());
		}
	}

	private static void observeActor(ServerWorld world, VillageMissionInstance instance, ShinobiNpcEntity.CustomEntity npc, VillageMissionInstance.MissionActorState state) {
		observeActorChanges(world, instance, npc, state);
	}

	/**
	 * Returns whether any tracked value changed. Dead or killed actors, and entities of a stale
	 * generation, return false and leave the state untouched.
	 */
	private static boolean observeActorChanges(ServerWorld world, VillageMissionInstance instance, ShinobiNpcEntity.CustomEntity npc, VillageMissionInstance.MissionActorState state) {
		if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || instance.isActorKilled(state.objectiveId, state.key) || !materializationGenerationMatches(npc, state)) {
			return false;
		}

		boolean changed = false;
		int generation = materializationGeneration(npc);
		VillageMissionDefinition.Objective current = instance.currentObjective();
		// An actor the current objective also expects is moved onto it. Its checkpoint and
		// progress are reset and the entity is re-tagged with the new context.
		if (current != null && actorExpectedByObjective(instance, current, state.key) && !current.id.equals(state.objectiveId)) {
			state = instance.actorState(state.key, current.id, state.templateId, state.role);
			changed = true;
			changed |= updateEscortActorCheckpoint(state, instance.routeIndex);
			changed |= updateEscortActorProgress(state, Double.MAX_VALUE, world.func_82737_E(), 0);
			String team = "hostile".equals(state.role) ? "hostile" : "allied";
			npc.setMissionContext(instance.instanceId, current.id, state.key, team);
			generation = generation <= 0 ? Math.max(1, state.generation) : generation;
			tagMaterialization(npc, state.key, generation);
		}
		if (generation <= 0) {
			generation = Math.max(1, state.generation);
			tagMaterialization(npc, state.key, generation);
		}
		long gameTime = world.func_82737_E();
		long admittedGameTime = Math.max(0L, gameTime);
		int admittedGeneration = Math.max(1, generation);
		// All comparisons run before admit and the writes below, so the flag reflects the state as
		// it was on entry.
		changed |= state.generation != admittedGeneration || !npc.func_110124_au().equals(state.entityId) || state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE || state.materializedAtTick != admittedGameTime || state.lastSeenTick != gameTime || state.missingSinceTick != 0L || state.missingChecks != 0 || state.nextSpawnAttemptTick != 0L || !"".equals(state.lastSpawnFailure);
		VillageMissionMaterialization.admit(state, npc.func_110124_au(), generation, gameTime);
		state.lastSeenTick = gameTime;
		state.missingChecks = 0;
		// Health is compared by raw bits, so a switch between 0.0 and -0.0, or a different NaN
		// pattern, also counts as a change.
		if (Float.floatToRawIntBits(state.health) != Float.floatToRawIntBits(npc.func_110143_aJ())) {
			state.health = npc.func_110143_aJ();
			changed = true;
		}
		changed |= updateEscortActorLocation(state, npc.func_226277_ct_(), npc.func_226278_cu_(), npc.func_226281_cx_(), world.func_234923_W_().func_240901_a_().toString());
		Float recordedHealth = instance.actorHealth.get(state.key);
		// A missing or null entry in actorHealth counts as a change. The map is always rewritten
		// with the current health.
		if (!instance.actorHealth.containsKey(state.key) || recordedHealth == null || Float.floatToRawIntBits(recordedHealth)
				!= Float.floatToRawIntBits(state.health)) {
			changed = true;
		}
		instance.actorHealth.put(state.key, state.health);
		return changed;
	}

	private static void restoreActiveActors(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity leader) {
		// Iterates a copy because registerActor can add states while the loop runs.
		for (VillageMissionInstance.MissionActorState state : new ArrayList<>(instance.actorStates.values())) {
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || !actorExpectedByObjective(instance, objective, state.key)) {
				continue;
			}

			ShinobiNpcEntity.CustomEntity existing = findActor(world, instance, state.key);
			if (existing != null) {
				recoverStrandedHostile(world, instance, objective, leader, existing, state);
				continue;
			}

			// ELIMINATE and DEFEND actors are only restored while ACTIVE. Even then they are just
			// marked missing and skip the respawn, so combat actors are never recreated here.
			boolean directCombat = objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE || objective.type == VillageMissionTypes.ObjectiveType.DEFEND;
			if (directCombat && state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE) {
				continue;
			}

			hydrateActorState(instance, state);
			// Saved positions are used only in the world they were recorded in. A state with no
			// template or dimension cannot be rebuilt.
			if (state.templateId.isEmpty() || state.dimension.isEmpty() || !world.func_234923_W_().func_240901_a_().toString().equals(state.dimension)) {
				continue;
			}
			BlockPos saved = new BlockPos(state.x, state.y, state.z);
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
				// A non-combat ACTIVE actor whose entity is gone is marked missing once
				// replacement is allowed. It then falls through to a respawn at its saved
				// position.
				if (!missingReplacementReady(world, state, world.func_82737_E())) {
					continue;
				}
				VillageMissionMaterialization.markMissing(state, world.func_82737_E());
				if (directCombat) {
					continue;
				}
			}
			if (!VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(state.objectiveId, state.key), world.func_82737_E())) continue;

			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(state.templateId);
			if (template == null) {
				continue;
			}

			boolean hostile = "hostile".equals(state.role);
			boolean contact = (objective.type == VillageMissionTypes.ObjectiveType.INTERACT || objective.type == VillageMissionTypes.ObjectiveType.DELIVER) && state.key.equals(interactionActorKey(objective));
			String encounterType = hostile ? "village_mission" : contact ? "village_mission_contact" : "village_mission_escort";
			if (!claimMaterializationAttempt(world, instance, state.key)) {
				continue;
			}
			VillageMissionMaterialization.beginAttempt(state, world.func_82737_E(), MATERIALIZATION_RETRY_TICKS);
			ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult = spawnRestoredMissionActor(world, instance, objective, leader, state, template, encounterType, saved, hostile);
			ShinobiNpcEntity.CustomEntity npc = spawnResult.getActor();
			if (npc == null) {
				VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
				adjustRejectedMaterializationAttempt(state, spawnResult, world.func_82737_E());
				continue;
			}

			String actorObjective = state.objectiveId.isEmpty() ? objective.id : state.objectiveId;
			if (state.health > 0.0F) {
				npc.func_70606_j(Math.min(npc.func_110138_aP(), state.health));
			}
			// Restoring the contact actor also marks the objective as activated.
			if (contact) {
				configureMissionContact(world, instance, objective, npc);
				instance.objectiveActivated = true;
			}
			if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT && !hostile) {
				configureMissionEscort(instance, objective, npc);
			}
			npc.func_174805_g(true);
			registerActor(world, instance, npc, actorObjective, state.key, state.templateId, hostile ? "hostile" : "allied");

		}
	}

	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnRestoredMissionActor(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity owner, VillageMissionInstance.MissionActorState state, ShinobiNpcTemplate template, String encounterType, BlockPos saved, boolean hostile) {
		int checkpointIndex = checkpointIndexFromActorKey(objective, state.key);
		int attackerIndex = checkpointAttackerIndexFromActorKey(objective, state.key);
		// Checkpoint attackers are rebuilt at their own checkpoint whatever their saved position.
		// state.checkpoint is set to match the key before the spawn.
		if (checkpointIndex >= 0 && checkpointIndex < objective.route.size() && attackerIndex >= 0) {
			VillageMissionDefinition.Point checkpoint = objective.route.get(checkpointIndex);
			if (sameDimension(world, checkpoint)) {
				state.checkpoint = checkpointIndex;
				BlockPos anchor = objective.type == VillageMissionTypes.ObjectiveType.ESCORT ? escortRouteAnchor(world, checkpoint) : resolvedRoutePoint(world, checkpoint, 4);
				if (anchor == null) {
					anchor = new BlockPos(checkpoint.x, checkpoint.y, checkpoint.z);
				}
				return spawnCheckpointActorWithFallback(world, instance, objective, owner, template, anchor, attackerIndex, true, null, state.key, state.generation);
			}
		}

		String escortKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
		if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT && !hostile && state.key.equals(escortKey) && !objective.route.isEmpty()) {
			// The recorded guide is tried first, then the mission owner.
			ServerPlayerEntity guide = activeEscortParticipant(world, instance, state.escortGuideId);
			if (guide == null) {
				guide = activeEscortParticipant(world, instance, owner.func_110124_au());
			}
			// Catch-up spawning near the guide is only for an escort that has existed before and
			// is not held by an ambush. Every candidate spot must pass the uncleared-checkpoint
			// check.
			if (guide != null && previouslyMaterializedEscort(state) && !escortAmbushHolding(instance, objective)) {
				BlockPos preferred = VillageMissionEscortNavigation.formationAnchor(guide.func_226277_ct_(), guide.func_226278_cu_(), guide.func_226281_cx_(), guide.func_70040_Z().field_72450_a, guide.func_70040_Z().field_72449_c, 0, ESCORT_FORMATION_TRAILING_DISTANCE, 0.0D);
				if (!escortCatchUpDestinationAllowed(instance, objective, state.x, state.z, preferred)) {
					state.escortFollowStatus = "return_to_checkpoint";
					state.escortCatchUpBlocker = "uncleared_checkpoint";
				} else {
					ShinobiEncounterSpawner.MissionActorSpawnRequest recovery = ShinobiEncounterSpawner.missionActorRequest(
							world, owner, template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner), encounterType,
							instance.instanceId, objective.id, state.key, "allied", state.generation, false
					).withEscortCatchUp(guide, preferred,
							candidate -> escortCatchUpDestinationAllowed(instance, objective, state.x, state.z, candidate)
					).withAttemptOrdinal(Math.max(1, state.spawnAttempts));
					ShinobiEncounterSpawner.MissionActorSpawnResult result = ShinobiEncounterSpawner.spawnMissionActorResult(recovery);
					state.escortFollowStatus = result.isPlaced() ? "following" : "waiting_for_safe_catch_up";
					state.escortCatchUpBlocker = result.isPlaced() ? "" : result.retryReason();
					return result;
				}
			} else if (escortAmbushHolding(instance, objective)) {
				state.escortFollowStatus = "waiting_for_ambush";
			}

			// Otherwise the escort returns to its checkpoint, clamped to the route: checkpoint 7
			// on a 5-point route uses index 4, and a negative one uses 0.
			int routeIndex = Math.max(0, Math.min(state.checkpoint, objective.route.size() - 1));
			return spawnEscortActorWithFallback(world, instance, objective, owner, template, objective.route.get(routeIndex), state.key, state.generation);
		}

		String actorObjective = state.objectiveId.isEmpty() ? objective.id : state.objectiveId;
		String team = hostile ? "hostile" : "allied";
		// floorMod keeps the fallback index in 0..7 even for negative hash codes. It is also
		// stable for a given key across restarts.
		int spawnIndex = Math.floorMod(state.key.hashCode(), 8);
		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(world, owner, template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner), encounterType, instance.instanceId, actorObjective, state.key, team, state.generation, hostile).withAuthoredPosition(saved).withLocalSearch(saved, 8).withFallbackIndex(spawnIndex).withAttemptOrdinal(Math.max(1, state.spawnAttempts)).withEligiblePendingTicks(state.eligiblePendingTicks);
		if (!objective.route.isEmpty()) {
			VillageMissionDefinition.Point point = objective.route.get(Math.max(0, Math.min(instance.routeIndex, objective.route.size() - 1)));
			if (sameDimension(world, point)) {
				BlockPos activationAnchor = new BlockPos(point.x, point.y, point.z);
				List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, activationAnchor, objective.activationRadius);
				if (!participants.isEmpty()) {
					request.withVisibilityParticipants(participants, activationAnchor, objective.activationRadius);
					request.withParticipantFallback(participants.get(0), activationAnchor, objective.activationRadius, spawnIndex);
				}
			}
		}
		return ShinobiEncounterSpawner.spawnMissionActorResult(request);
	}

	/**
	 * Parses the checkpoint number from keys of the form prefix + number + "_hostile_" + rest. For
	 * prefix P, key P3_hostile_2 gives 3. An empty number, text, or an out-of-int value gives -1,
	 * the same as no match.
	 */
	private static int checkpointIndexFromActorKey(VillageMissionDefinition.Objective objective, String actorKey) {
		if (objective == null || actorKey == null) {
			return -1;
		}
		String prefix = VillageMissionEncounterProfile.actorPrefix(objective);
		String marker = "_hostile_";
		if (!actorKey.startsWith(prefix)) {
			return -1;
		}
		int markerIndex = actorKey.indexOf(marker, prefix.length());
		if (markerIndex <= prefix.length()) {
			return -1;
		}
		try {
			return Integer.parseInt(actorKey.substring(prefix.length(), markerIndex));
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	private static int checkpointAttackerIndexFromActorKey(VillageMissionDefinition.Objective objective,
			String actorKey) {
		// Keys without this objective's actor prefix never map to a checkpoint.
		if (objective == null || actorKey == null
				|| !actorKey.startsWith(VillageMissionEncounterProfile.actorPrefix(objective)))
			return -1;
		// Keys end in "_hostile_<n>" with a one-based number; the result is zero-based
		int markerIndex = actorKey.lastIndexOf("_hostile_");
		if (markerIndex < 0)
			return -1;
		try {
			// For example, "_hostile_3" gives 2. "_hostile_0" clamps to -1, and an empty,
			// non-numeric or out-of-range suffix throws and also gives -1.
			return Math.max(-1, Integer.parseInt(actorKey.substring(markerIndex + "_hostile_".length())) - 1);
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	private static void configureMissionContact(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ShinobiNpcEntity.CustomEntity contact) {
		if (world == null || instance == null || objective == null || contact == null)
			return;
		String actorKey = interactionActorKey(objective);
		contact.setMissionContext(instance.instanceId, objective.id, actorKey, "allied");
		contact.func_94061_f(true);
		contact.func_184224_h(true);
		contact.func_70624_b(null);
		contact.func_200203_b(
				new net.minecraft.util.text.StringTextComponent(objective.label + " [Right-click]"));
		contact.func_174805_g(true);
		VillageMissionInteractables.tag(contact, instance.instanceId, objective.id, "CONTACT");
		// Contacts are registered as actors here; escorts are not registered in
		// configureMissionEscort.
		registerActor(world, instance, contact, objective.id, actorKey, contact.getTemplateId(), "allied");
	}

	private static void configureMissionEscort(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ShinobiNpcEntity.CustomEntity escort) {
		if (instance == null || objective == null || escort == null)
			return;
		String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
		escort.setMissionContext(instance.instanceId, objective.id, actorKey, "allied");
		escort.func_94061_f(false);
		escort.func_184224_h(false);
		escort.func_70624_b(null);
		escort.func_200203_b(
				new net.minecraft.util.text.StringTextComponent(objective.label + " [Escort - Right-click to rally]"));
		escort.func_174805_g(true);
		ChakraClimbSystem.enableNpcRouteTraversal(escort);
	}

	private static boolean actorExpectedByObjective(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, String actorKey) {
		if (instance == null || objective == null || actorKey == null || actorKey.isEmpty())
			return false;
		// An actor is expected only if the roster has a requirement for its key under this
		// objective.
		return VillageMissionSpawnRoster.find(instance.definition, objective, actorKey) != null;
	}

	private static void hydrateActorState(VillageMissionInstance instance,
			VillageMissionInstance.MissionActorState state) {
		// State is filled only when template or role is missing. The first objective whose roster
		// knows the key supplies both, and an existing objective id is kept.
		if (!state.templateId.isEmpty() && !state.role.isEmpty())
			return;
		for (VillageMissionDefinition.Objective source : instance.definition.objectives) {
			VillageMissionSpawnRoster.Requirement requirement = VillageMissionSpawnRoster.find(instance.definition,
					source, state.key);
			if (requirement == null)
				continue;
			state.templateId = requirement.templateId;
			state.role = requirement.role;
			if (state.objectiveId.isEmpty())
				state.objectiveId = source.id;
			return;
		}
	}

	private static void sync(VillageMissionInstance instance, MinecraftServer server) {
		if (server == null)
			return;
		// Offline participants are skipped; they get no snapshot.
		for (java.util.UUID id : instance.participants.keySet()) {
			ServerPlayerEntity p = server.func_184103_al().func_177451_a(id);
			if (p != null)
				IceeMenuNetwork.sendSnapshot(p, false);
		}
	}

	private static void sendProgressDelta(VillageMissionInstance instance, MinecraftServer server) {
		// No delta is sent for finished instances or when there is no current objective.
		if (server == null || instance == null || instance.isTerminal())
			return;
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective == null)
			return;
		CompoundNBT base = new CompoundNBT();
		base.func_74778_a("id", instance.definition.id.toString());
		base.func_74778_a("instance_id", instance.instanceId.toString());
		base.func_74768_a("progress", instance.objectiveProgress);
		base.func_74768_a("target", progressTarget(objective));
		base.func_74768_a("objective_index", instance.objectiveIndex);
		base.func_74768_a("objective_count", instance.definition.objectives.size());
		base.func_74778_a("progress_text", trackerProgressText(instance, objective));
		base.func_74778_a("description", instance.definition.briefing);
		base.func_74757_a("active", true);
		base.func_74778_a("warning_text",
				instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
						? "One life | Instance isolated"
						: "");
		// Navigation resolves against the world of the first online participant.
		putNavigation(base, instance, objective, firstOnlineParticipantWorld(instance, server));
		for (java.util.UUID id : instance.participants.keySet()) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(id);
			if (player == null)
				continue;
			// Each player gets a copy so that per-player item fields never leak into another
			// participant's delta.
			CompoundNBT delta = base.func_74737_b();
			if (objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
				int progress = inventoryProgress(player, objective);
				boolean allItems = progress >= objective.target;
				boolean boardAvailable = canUseVillageBoard(player, instance.definition.village);
				// This is true only while the open container is the player's own inventory.
				boolean containerClear = player.field_71070_bA == player.field_71069_bz;
				boolean settling = instance.hasPreparedTurnIn();
				// This overwrites the shared instance progress from each player's own inventory.
				// With several online participants, the last one processed decides the stored
				// value.
				instance.objectiveProgress = progress;
				delta.func_74768_a("progress", progress);
				delta.func_74757_a("auto_ready", false);
				delta.func_74757_a("all_items_present", allItems);
				// Turn-in needs all items held, board access, no foreign container open and no
				// turn-in already prepared.
				delta.func_74757_a("turn_in_available", allItems && boardAvailable && containerClear && !settling);
				delta.func_74757_a("turn_in_settling", settling);
				delta.func_74778_a("turn_in_reason",
						turnInAvailabilityReason(true, allItems, boardAvailable, containerClear, settling,
								instance.definition.village));
				delta.func_74778_a("progress_text", itemProgressText(player, objective));
				delta.func_74778_a("warning_text", progress >= objective.target
						? "Turn in from the Missions board"
						: "Gather every listed item; partial holdings are not donated.");
				putItemRequirements(delta, player, objective);
			}
			IceeMenuNetwork.sendVillageMissionProgress(player, delta);
		}
	}

	static String trackerProgressText(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		String progress = objectiveProgressText(instance, objective);
		// Escort follow states take precedence over the spawn-wait note below.
		if (instance != null && objective != null && objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
			VillageMissionInstance.MissionActorState escort = instance
					.actorState(objective.actorKey.isEmpty() ? "escort" : objective.actorKey);
			if (escort != null) {
				if ("waiting_for_ambush".equals(escort.escortFollowStatus))
					return progress + " | Clear the ambush to continue";
				if ("return_to_checkpoint".equals(escort.escortFollowStatus))
					return progress + " | Return to the current route marker";
				if ("waiting_for_safe_catch_up".equals(escort.escortFollowStatus))
					return progress + " | Finding safe, visible ground for your escort";
			}
		}
		if (instance != null && objective != null) {
			for (VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
				// A spawn-wait note appears only after 200 pending ticks, once eligibility has
				// been seen, and while the actor is neither active nor dead. The first matching
				// actor wins.
				if (objective.id.equals(state.objectiveId) && state.eligiblePendingTicks >= 200L
						&& state.lastEligibilityTick >= 0L
						&& state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
						&& state.lifecycle != VillageMissionInstance.ActorLifecycle.DEAD)
					return progress + " | " + spawnWaitDescription(state);
			}
		}
		return progress;
	}

	private static void recoverStrandedHostile(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ServerPlayerEntity owner,
			ShinobiNpcEntity.CustomEntity npc, VillageMissionInstance.MissionActorState state) {
		net.minecraft.entity.LivingEntity target = npc.func_70638_az();
		// The stall test is deliberately narrow. It needs a hostile actor chasing a live
		// participant more than 6 blocks away (36 is a squared distance) whose path is finished or
		// blocked, with no hurt time on either side and no pending placement check.
		boolean stalled = "hostile".equals(state.role) && target instanceof ServerPlayerEntity && target.func_70089_S()
				&& npc.func_70068_e(target) > 36.0D && instance.participants.containsKey(target.func_110124_au())
				&& !npc.func_175446_cd() && !CombatControlStatusSystem.isMovementRooted(npc)
				&& !npc.func_184587_cr() && (npc.func_70661_as().func_75500_f() || npc.field_70123_F)
				&& !npc.field_82175_bq && npc.field_70737_aN == 0 && target.field_70737_aN == 0
				&& !isLoadedPlacementValidationPending(npc);
		double moved = npc.func_70092_e(state.strandedX, state.strandedY, state.strandedZ);
		long now = world.func_82737_E();
		// Any change restarts the stall clock: squared movement of 0.25 or more (half a block), a
		// change in health, attack or revenge tick, target identity or target health. A first
		// stalled tick also lands here, since the clock is still -1, so timing always starts from
		// a fresh snapshot.
		if (!stalled || state.strandedSinceTick < 0L || moved >= 0.25D
				|| npc.func_110143_aJ() != state.strandedHealth
				|| npc.func_142013_aG() != state.strandedAttackTick
				|| npc.func_142015_aE() != state.strandedRevengeTick
				|| (target != null && !target.func_110124_au().equals(state.strandedTargetId))
				|| (target != null && target.func_110143_aJ() != state.strandedTargetHealth)) {
			state.strandedSinceTick = stalled ? now : -1L;
			state.strandedX = npc.func_226277_ct_();
			state.strandedY = npc.func_226278_cu_();
			state.strandedZ = npc.func_226281_cx_();
			state.strandedHealth = npc.func_110143_aJ();
			state.strandedTargetHealth = target == null ? 0.0F : target.func_110143_aJ();
			state.strandedAttackTick = npc.func_142013_aG();
			state.strandedRevengeTick = npc.func_142015_aE();
			state.strandedTargetId = target == null ? null : target.func_110124_au();
			return;
		}
		// Relocation waits for 200 ticks of unbroken stall. It allows one attempt per instance per
		// tick and at most 4 instances per world per tick, and it yields to any materialization
		// already selected for this instance.
		if (now - state.strandedSinceTick < 200L || materializationAttemptedThisTick(world, instance)
				|| materializationTickState(world).attemptedInstances.size() >= MATERIALIZATION_INSTANCE_BUDGET_PER_TICK
				|| !selectMaterializationActor(world, instance).isEmpty())
			return;
		BlockPos anchor = currentObjectiveAnchor(objective, instance.routeIndex, npc.func_233580_cy_());
		java.util.List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, anchor,
				objective.activationRadius);
		if (participants.isEmpty())
			return;
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(state.templateId);
		if (template == null)
			return;
		// The attempt is recorded before relocating, so a failed relocation still uses up this
		// tick's budget.
		materializationTickState(world).attemptedInstances.add(instance.instanceId);
		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(world,
				owner, template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner),
				npc.getEncounterType(), instance.instanceId, objective.id, state.key, state.role, state.generation,
				true)
				.withAuthoredPosition(anchor).withLocalSearch(anchor, 8)
				.withVisibilityParticipants(participants, anchor, objective.activationRadius)
				.withParticipantFallback(participants.get(0), anchor, objective.activationRadius, 0)
				.withAttemptOrdinal(Math.max(1, (int) Math.min(Integer.MAX_VALUE,
						(now - state.strandedSinceTick) / 20L)))
				.withEligiblePendingTicks(200L);
		if (ShinobiEncounterSpawner.relocateMissionActorVisible(request, npc)) {
			// The clock is cleared only on success. After a failure it keeps running, so a later
			// tick retries with a larger ordinal.
			state.strandedSinceTick = -1L;
			observeActor(world, instance, npc, state);
		}
	}

	private static String objectiveProgressText(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		if (instance == null || objective == null)
			return "";
		int checkpoint = activeCheckpointIndex(instance, objective);
		if (checkpoint >= 0 && VillageMissionEncounterProfile.hasCheckpointEncounter(objective, checkpoint)) {
			int remaining = VillageMissionSpawnRoster.checkpointRemaining(instance, objective, checkpoint);
			boolean started = VillageMissionSpawnRoster.checkpointStarted(instance, objective, checkpoint);
			if (started && remaining > 0)
				return "Secure the objective area: " + remaining + " hostile"
						+ (remaining == 1 ? "" : "s") + " remaining";
		}
		// Fallback text, for example "Reach gate: 1 / 3".
		return objective.label + ": " + instance.objectiveProgress + " / " + progressTarget(objective);
	}

	private static int activeCheckpointIndex(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		if (instance == null || objective == null || objective.route.isEmpty())
			return -1;
		// CAPTURE always targets the final route point. The route-walking types clamp routeIndex
		// into 0..size-1.
		if (objective.type == VillageMissionTypes.ObjectiveType.CAPTURE)
			return objective.route.size() - 1;
		if (objective.type == VillageMissionTypes.ObjectiveType.REACH
				|| objective.type == VillageMissionTypes.ObjectiveType.INTERACT
				|| objective.type == VillageMissionTypes.ObjectiveType.DELIVER
				|| objective.type == VillageMissionTypes.ObjectiveType.ESCORT)
			return Math.max(0, Math.min(instance.routeIndex, objective.route.size() - 1));
		return -1;
	}

	/**
	 * For route-walking types the target is the checkpoint count, so a 3-point route gives 3.
	 * Other types use objective.target, and a null objective gives 1.
	 */
	private static int progressTarget(VillageMissionDefinition.Objective objective) {
		return objective != null && (objective.type == VillageMissionTypes.ObjectiveType.REACH
				|| objective.type == VillageMissionTypes.ObjectiveType.INTERACT
				|| objective.type == VillageMissionTypes.ObjectiveType.DELIVER
				|| objective.type == VillageMissionTypes.ObjectiveType.ESCORT) && !objective.route.isEmpty()
						? objective.route.size()
						: (objective == null ? 1 : objective.target);
	}

	private static void putNavigation(CompoundNBT tag, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ServerWorld world) {
		// Defaults to off so that every early return leaves navigation disabled.
		tag.func_74757_a("navigation_active", false);
		if (objective == null || objective.route.isEmpty())
			return;
		// While the escort waits for participants, the marker points at the escort's last recorded
		// position with a fixed 8-block radius.
		if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT && instance.escortWaitingForParticipants) {
			String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
			VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
			if (state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
					&& !state.dimension.isEmpty()) {
				tag.func_74757_a("navigation_active", true);
				tag.func_74778_a("navigation_label", "Return to " + objective.navigationLabel);
				tag.func_74778_a("navigation_dimension", state.dimension);
				tag.func_74780_a("navigation_x", state.x);
				tag.func_74780_a("navigation_y", state.y);
				tag.func_74780_a("navigation_z", state.z);
				tag.func_74780_a("navigation_radius", 8.0D);
				tag.func_74778_a("coordinate_status", objective.coordinateStatus.name());
				// One-based checkpoint number, capped at the route length.
				tag.func_74768_a("navigation_checkpoint", Math.min(instance.routeIndex + 1, objective.route.size()));
				tag.func_74768_a("navigation_checkpoint_count", objective.route.size());
				return;
			}
		}
		if ((objective.type == VillageMissionTypes.ObjectiveType.INTERACT
				|| objective.type == VillageMissionTypes.ObjectiveType.DELIVER)
				&& resolvedInteractionAction(objective) != VillageMissionTypes.InteractionAction.CONTACT
				&& instance.objectiveActivated) {
			VillageMissionInstance.MissionActorState prop = instance
					.actorState(VillageMissionSpawnRoster.propKey(objective));
			if (prop != null && prop.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
					&& !prop.dimension.isEmpty()) {
				tag.func_74757_a("navigation_active", true);
				tag.func_74778_a("navigation_label", objective.navigationLabel);
				tag.func_74778_a("navigation_dimension", prop.dimension);
				tag.func_74780_a("navigation_x", prop.x);
				tag.func_74780_a("navigation_y", prop.y);
				tag.func_74780_a("navigation_z", prop.z);
				tag.func_74780_a("navigation_radius", objective.radius);
				tag.func_74778_a("coordinate_status", objective.coordinateStatus.name());
				tag.func_74768_a("navigation_checkpoint", objective.route.size());
				tag.func_74768_a("navigation_checkpoint_count", objective.route.size());
				return;
			}
		}
		// While a combat actor is materialized for ELIMINATE or DEFEND, no marker is sent.
		if (hasCanonicalDirectCombatMaterialization(instance, objective))
			return;
		int index = objective.type == VillageMissionTypes.ObjectiveType.CAPTURE
				|| objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
				|| objective.type == VillageMissionTypes.ObjectiveType.DEFEND
						? objective.route.size() - 1
						: Math.min(instance.routeIndex, objective.route.size() - 1);
		// The max guards against a negative routeIndex; the route is known to be non-empty here.
		VillageMissionDefinition.Point point = objective.route.get(Math.max(0, index));
		tag.func_74757_a("navigation_active", true);
		tag.func_74778_a("navigation_label", objective.navigationLabel);
		tag.func_74778_a("navigation_dimension", point.dimension);
		BlockPos safe = navigationRoutePoint(world, point);
		// Half a block centres the marker on the safe block. Y stays at the block's floor.
		tag.func_74780_a("navigation_x", safe == null ? point.x : safe.func_177958_n() + 0.5D);
		tag.func_74780_a("navigation_y", safe == null ? point.y : safe.func_177956_o());
		tag.func_74780_a("navigation_z", safe == null ? point.z : safe.func_177952_p() + 0.5D);
		// Combat objectives show the activation radius rather than the completion radius.
		tag.func_74780_a("navigation_radius",
				objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
						|| objective.type == VillageMissionTypes.ObjectiveType.DEFEND ? objective.activationRadius
								: objective.radius);
		tag.func_74778_a("coordinate_status", objective.coordinateStatus.name());
		tag.func_74768_a("navigation_checkpoint", index + 1);
		tag.func_74768_a("navigation_checkpoint_count", objective.route.size());
	}

	static boolean hasCanonicalDirectCombatMaterialization(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		// This is true only for ELIMINATE or DEFEND when some NPC requirement has an active actor
		// with a live entity id.
		if (instance == null || objective == null
				|| (objective.type != VillageMissionTypes.ObjectiveType.ELIMINATE
						&& objective.type != VillageMissionTypes.ObjectiveType.DEFEND))
			return false;
		for (VillageMissionSpawnRoster.Requirement requirement : VillageMissionSpawnRoster
				.potentialRequirements(instance.definition, objective)) {
			if (requirement.kind != VillageMissionSpawnRoster.Kind.HOSTILE_NPC
					&& requirement.kind != VillageMissionSpawnRoster.Kind.ALLIED_NPC)
				continue;
			VillageMissionInstance.MissionActorState state = instance.actorStates
					.get(VillageMissionInstance.actorIdentity(objective.id, requirement.key));
			if (state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
					&& state.entityId != null)
				return true;
		}
		return false;
	}

	private static void refreshVisibility(VillageMissionInstance instance, MinecraftServer server) {
		if (server == null || instance == null)
			return;
		// This applies only to competitive or PVP missions, and it updates every online player on
		// the server, not just participants.
		if (instance.definition.scope != VillageMissionTypes.MissionScope.COMPETITIVE
				&& instance.definition.category != VillageMissionTypes.MissionCategory.PVP)
			return;
		for (ServerPlayerEntity player : server.func_184103_al().func_181057_v())
			player.func_71121_q().func_72863_F().func_217221_a(player);
	}

	private static String standingTier(int standing) {
		// For example, 750 gives "Honored" and 99 gives "Newcomer"; each bound is inclusive.
		return standing >= 1500 ? "Exemplary"
				: standing >= 750 ? "Honored"
						: standing >= 300 ? "Trusted"
								: standing >= 100 ? "Recognized" : "Newcomer";
	}

	private static boolean message(ServerPlayerEntity player, String text) {
		player.func_146105_b(new net.minecraft.util.text.StringTextComponent(text), false);
		IceeMenuNetwork.sendSnapshot(player, false);
		// Always false, so callers can reject an action and notify the player in one return.
		return false;
	}

	private static void migrateLegacy(ServerPlayerEntity player) {
		CompoundNBT data = player.getPersistentData();
		// Runs once per player: the marker is set right after the old "missions" tag is dropped.
		if (data.func_74762_e("village_mission_migration") >= 1)
			return;
		data.func_82580_o("missions");
		data.func_74768_a("village_mission_migration", 1);
		player.func_146105_b(new net.minecraft.util.text.StringTextComponent(
				"Your legacy mission board was retired. Village service records now govern missions."), false);
	}
}
