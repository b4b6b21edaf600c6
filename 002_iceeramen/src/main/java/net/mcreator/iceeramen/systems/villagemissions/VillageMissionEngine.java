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
}
