/*
 * Keeps village-mission state in step with the player lifecycle and decides which entities may see
 * or interact with each other during a mission. Death, logout, login and respawn handlers read and
 * update mission instances and their participants in the world's VillageMissionSavedData, then
 * mark it dirty so the changes are saved. Some state carries across respawn through keys in the
 * player's persistent NBT, such as the return village recorded at death and the coordinator desk
 * binding. Live events are NBT compounds keyed by definition id, moved through scheduling,
 * registration and an immediate start. Visibility and interaction rules compare the mission
 * instance id found for each entity.
 */
package net.mcreator.iceeramen.systems.villagemissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.fishing.FishingMissionRewardService;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.progression.HubOpenTarget;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.Constants;

public final class VillageMissionEngine {

    /**
     * Cached village membership per player UUID. onLogin and refreshMembership remove the player's
     * entry before the next membership lookup, so that lookup cannot return an entry left over
     * from before.
     */
    private static final Map<UUID, Membership> MEMBERSHIP = new HashMap<>();


    /**
     * Every death cancels the player's pending interactions and updates the carried-scroll visual.
     * Only a death in a competitive or PvP instance changes mission state: the participant is
     * eliminated, and the mission may resolve.
     */
    public static void onPlayerDeath(ServerPlayerEntity player) {
        if (player == null) return;
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        VillageMissionInteractionService.cancelPlayer(player);
        VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
        VillageMissionInstance instance = data.getActive(player.func_110124_au());
        if (instance == null || instance.isTerminal()) return;
        if (instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE || instance.definition.category == VillageMissionTypes.MissionCategory.PVP){
            VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
            if (participant != null) participant.state = VillageMissionTypes.ParticipantState.ELIMINATED;
            // onRespawn reads this key. A player with no participant entry gets an empty string,
            // and onRespawn treats an empty value as no pending return.
            player.getPersistentData().func_74778_a("village_mission_pending_return_village", participant == null ? "" : participant.village);
            removeMissionSquad(player);
            refreshVisibility(instance, player.func_184102_h());
            Set<String> remaining = remainingVillages(instance);
            // The mission ends once only one village has someone remaining. For example, with
            // villages A, B and C, if B's last active member dies after C is already out, the set
            // is {A}, A becomes the winner and the mission resolves as SUCCESS. If everyone is
            // eliminated it resolves as a DRAW. Otherwise the elimination is only marked dirty, so
            // it is still saved.
            if (remaining.size() == 1){
                instance.winnerVillage = remaining.iterator().next();
                resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.SUCCESS);
            }else if (allEliminated(instance)) resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.DRAW);
            else data.func_76185_a();
        }
        reconcileCarriedScrollVisual(player, false);
    }

    /**
     * A logout never eliminates anyone or resolves a mission. The player is marked DISCONNECTED,
     * with a wall-clock timestamp, in every non-terminal instance returned for them, so onLogin
     * can restore them.
     */
    public static void onLogout(ServerPlayerEntity player) {
        if (player == null) return;
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        VillageMissionInteractionService.cancelPlayer(player, false);
        FishingMissionRewardService.onPlayerLogout(player);
        VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
        for (VillageMissionInstance instance : data.getActives(player.func_110124_au())) {
            if (instance == null || instance.isTerminal()) continue;
            VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
            if (participant != null) {
                participant.state = VillageMissionTypes.ParticipantState.DISCONNECTED;
                participant.disconnectedAtMillis = System.currentTimeMillis();
            }
        }
        // Marks the data dirty once after the loop, even when no participant changed.
        data.func_76185_a();
        reconcileCarriedScrollVisual(player, false);
    }

    /**
     * The order matters. The cached membership is dropped and rebuilt before saved data is read,
     * so the procurement check and village reconciliation below use the current village.
     * Disconnected participants come back as ACTIVE with their timestamp cleared. The scroll
     * visual is force-synced last, after all mission state has been settled.
     */
    public static void onLogin(ServerPlayerEntity player) {
        VillageMissionInteractionService.cancelPlayer(player, false);
        migrateLegacy(player);
        MEMBERSHIP.remove(player.func_110124_au());
        Membership currentMembership = membership(player, true);
        VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
        FishingMissionRewardService.onPlayerLogin(player, data);
        for (VillageMissionInstance instance : data.getActives(player.func_110124_au())) {
            if (instance == null || instance.isTerminal()) continue;
            VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
            if (participant != null && participant.state == VillageMissionTypes.ParticipantState.DISCONNECTED) {
                participant.state = VillageMissionTypes.ParticipantState.ACTIVE;
                participant.disconnectedAtMillis = 0L;
            }
            // Only ordinary missions resume from RECOVERING when a member returns. Live events and
            // competitive missions stay in RECOVERING here.
            if (instance.state == VillageMissionTypes.MissionState.RECOVERING && !instance.definition.liveEvent && instance.definition.scope != VillageMissionTypes.MissionScope.COMPETITIVE) instance.state = VillageMissionTypes.MissionState.ACTIVE;
        }
        reconcileProcurementTurnIn(player, data, true);
        VillageMissionInstance normal = data.getNormalActive(player.func_110124_au());
        // A normal mission whose current step is an item turn-in is cancelled when that
        // objective's requirements no longer resolve. This keeps a player from reconnecting into a
        // turn-in that cannot be completed.
        if (normal != null
                && !normal.isTerminal()
                && normal.currentObjective() != null
                && normal.currentObjective().type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
                && !requirementsResolve(normal.currentObjective())) cancelInvalidProcurement(normal, data, player.func_184102_h());
        reconcileNormalMissionVillage(player, data, currentMembership);
        data.func_76185_a();
        reconcileCarriedScrollVisual(player, true);
        refreshCoordinatorPresence(player);
    }

    /**
     * Moves turn-in bookkeeping from one player entity's persistent NBT to its replacement. Debit
     * markers are filtered first. The two last-request values are copied as they are.
     */
    public static void copyProcurementPersistence(ServerPlayerEntity original, ServerPlayerEntity replacement) {
        if (original == null || replacement == null) return;
        CompoundNBT source = original.getPersistentData();
        CompoundNBT target = replacement.getPersistentData();
        if (source.func_150297_b("village_mission_turn_in_debits", Constants.NBT.TAG_COMPOUND)) {
            CompoundNBT unsettled = new CompoundNBT();
            CompoundNBT markers = source.func_74775_l("village_mission_turn_in_debits");
            VillageMissionSavedData data = original.field_70170_p instanceof ServerWorld
                    ? VillageMissionSavedData.get((ServerWorld) original.field_70170_p)
                    : null;
            // Carry over at most four debited receipts that still belong to a prepared turn-in.
            for (String receipt : markers.func_150296_c()) {
                // The cap counts markers already kept, so after four are copied every other key is
                // skipped. Which four depends on the compound's key iteration order. Entries that
                // are not compounds are ignored.
                if (unsettled.func_150296_c().size() >= 4 || !markers.func_150297_b(receipt, Constants.NBT.TAG_COMPOUND)) continue;
                CompoundNBT marker = markers.func_74775_l(receipt);
                // A marker must be in the DEBITED state and name an instance UUID. Markers in any
                // other state are left behind.
                if (!"DEBITED".equals(marker.func_74779_i("State")) || !marker.func_186855_b("Instance")) continue;
                VillageMissionInstance instance = data == null
                        ? null
                        : data.getInstance(marker.func_186857_a("Instance"));
                // These instance checks run only when saved data could be loaded. If the original
                // entity is not in a ServerWorld, data is null and any DEBITED marker with an
                // instance is kept. With data present, the instance must still be live with a
                // prepared turn-in, and its receipt must match this marker's key.
                if (data != null
                        && (instance == null || instance.isTerminal()
                        || !instance.hasPreparedTurnIn()
                        || !receipt.equals(instance.getTurnInReceipt()))) continue;
                // Stores a copy, so the source and target do not share the same compound.
                unsettled.func_218657_a(receipt, marker.func_74737_b());
            }
            // The debits key is written only when at least one marker survives, so a replacement
            // with nothing to settle gets no empty compound.
            if (!unsettled.isEmpty()) target.func_218657_a("village_mission_turn_in_debits", unsettled);
        }
        // The wall-clock value and the tick value are each copied only if present, independently
        // of each other.
        if (source.func_74764_b("village_mission_turn_in_last_request")) target.func_74772_a("village_mission_turn_in_last_request", source.func_74763_f("village_mission_turn_in_last_request"));
        if (source.func_74764_b("village_mission_turn_in_last_request_tick")) {
            target.func_74772_a("village_mission_turn_in_last_request_tick", source.func_74763_f("village_mission_turn_in_last_request_tick"));
        }
    }

    /**
     * A return village recorded at death takes priority. The key is removed before the teleport,
     * so it is used once, and the instance lookup below is skipped. Without that key, a player
     * still listed as ELIMINATED in their active instance is sent to their participant village
     * instead.
     */
    public static void onRespawn(ServerPlayerEntity player) {
        if (player == null) return;
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        VillageMissionInteractionService.cancelPlayer(player);
        reconcileCarriedScrollVisual(player, true);
        String pendingVillage = player.getPersistentData().func_74779_i("village_mission_pending_return_village");
        if (!pendingVillage.isEmpty()) {
            player.getPersistentData().func_82580_o("village_mission_pending_return_village");
            VillageWarpRegistry.teleportExact(player, pendingVillage);
            refreshCoordinatorPresence(player);
            return;
        }
        VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) player.field_70170_p).getActive(player.func_110124_au());
        if (instance != null) {
            VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
            if (participant != null && participant.state == VillageMissionTypes.ParticipantState.ELIMINATED) VillageWarpRegistry.teleportExact(player, participant.village);
        }
        refreshCoordinatorPresence(player);
    }

    public static void openCoordinatorDesk(ServerPlayerEntity player, String villageName) {
        openCoordinatorDesk(player, villageName, null);
    }

    /**
     * Uses the coordinator's encounter team id as the village name. A null coordinator passes an
     * empty name.
     */
    public static void openCoordinatorDesk(
            ServerPlayerEntity player,
            ShinobiNpcEntity.CustomEntity coordinator) {
        openCoordinatorDesk(
                player,
                coordinator == null ? "" : coordinator.getEncounterTeamId(),
                coordinator);
    }

    /**
     * The player's membership is refreshed and reconciled before the check, so a village change
     * shows up at the desk at once. Opening fails when the village name does not parse or differs
     * from the player's village. It also fails when a given coordinator is no longer the canonical
     * one for that village, and then the stale binding is cleared.
     */
    private static void openCoordinatorDesk(
            ServerPlayerEntity player,
            String villageName,
            ShinobiNpcEntity.CustomEntity coordinator) {
        if (player == null) return;
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(villageName);
        Membership membership = membership(player, true);
        VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
        reconcileProcurementTurnIn(player, data, true);
        reconcileNormalMissionVillage(player, VillageMissionSavedData.get((ServerWorld) player.field_70170_p), membership);
        if (village == null || membership.village != village) {
            message(player, "This coordinator cannot issue contracts for your village.");
            return;
        }
        if (coordinator != null
                && !isCanonicalCoordinator(player.func_71121_q(), village, coordinator)) {
            clearCoordinatorBinding(player);
            message(player, "That mission coordinator is no longer available.");
            return;
        }
        CompoundNBT persistent = player.getPersistentData();
        persistent.func_74778_a("village_mission_desk_village", village.name());
        // The expiry is in game ticks, 3600 ahead: opened at game time 10000, the desk expires at
        // 13600. At 20 ticks per second that is three minutes.
        persistent.func_74772_a("village_mission_desk_expires",
                player.func_71121_q().func_82737_E() + 3600L);
        // Clears any earlier binding before writing the new one, so a desk opened by village name
        // alone carries no previous coordinator's UUID or position.
        clearCoordinatorBinding(player);
        if (coordinator != null) {
            persistent.func_186854_a(
                    "village_mission_desk_coordinator",
                    coordinator.func_110124_au());
            persistent.func_74778_a(
                    "village_mission_desk_dimension",
                    player.func_71121_q().func_234923_W_()
                            .func_240901_a_().toString());
            persistent.func_74780_a(
                    "village_mission_desk_x",
                    coordinator.func_226277_ct_());
            persistent.func_74780_a(
                    "village_mission_desk_y",
                    coordinator.func_226278_cu_());
            persistent.func_74780_a(
                    "village_mission_desk_z",
                    coordinator.func_226281_cx_());
        }
        // The missions board snapshot is sent only after the desk keys are written.
        IceeMenuNetwork.sendSnapshot(player, HubOpenTarget.MISSIONS_BOARD);
    }

    /**
     * A definition must exist, be enabled and be marked as a live event. At most two events may be
     * open, meaning in REGISTRATION or ACTIVE. An id that already has an entry may still be
     * scheduled when the limit is reached: with X and Y open, X can be rescheduled but a new Z is
     * refused.
     */
    public static boolean scheduleEvent(ServerWorld world, String definitionId, long startMillis) {
        VillageMissionDefinition definition = VillageMissionContent.get(definitionId);
        if (definition == null || !definition.enabled || !definition.liveEvent) return false;
        VillageMissionSavedData data = VillageMissionSavedData.get(world);
        int open = 0;
        for (String id : data.eventsSnapshot().func_150296_c()) {
            String state = data.eventsSnapshot().func_74775_l(id).func_74779_i("State");
            if ("REGISTRATION".equals(state) || "ACTIVE".equals(state)) open++;
        }
        if (open >= 2 && !data.eventsSnapshot().func_150297_b(definitionId, Constants.NBT.TAG_COMPOUND)) return false;
        CompoundNBT event = new CompoundNBT();
        event.func_74778_a("Definition", definitionId);
        event.func_74778_a("State", "REGISTRATION");
        // A start time in the past is raised to now.
        event.func_74772_a("Start", Math.max(System.currentTimeMillis(), startMillis));
        // The registration list starts empty, so rescheduling an existing id drops its earlier
        // registrations.
        event.func_218657_a("Registrations", new ListNBT());
        data.putEvent(definitionId, event);
        return true;
    }

    public static boolean cancelEvent(ServerWorld world, String definitionId) {
        VillageMissionSavedData data = VillageMissionSavedData.get(world);
        // Returns false only when no compound is stored under that id.
        if (!data.eventsSnapshot().func_150297_b(definitionId, Constants.NBT.TAG_COMPOUND)) return false;
        data.removeEvent(definitionId);
        return true;
    }

    /**
     * Registration needs the event to be in REGISTRATION and the player to have a village. Each
     * refusal returns the result of message. Registering twice with the same UUID returns true and
     * adds nothing.
     */
    public static boolean registerEvent(ServerPlayerEntity player, String definitionId) {
        if (player == null) return false;
        if (!(player.field_70170_p instanceof ServerWorld)) return false;
        VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
        CompoundNBT event = data.event(definitionId);
        if (!"REGISTRATION".equals(event.func_74779_i("State"))) return message(player, "That live event is not accepting registrations.");
        Membership membership = membership(player, true);
        if (membership.village == null) return message(player, "A village assignment is required for live events.");
        ListNBT registrations = event.func_150295_c("Registrations", Constants.NBT.TAG_COMPOUND);
        for (int i = 0; i < registrations.size(); i++) if (registrations.func_150305_b(i).func_186855_b("Player") && player.func_110124_au().equals(registrations.func_150305_b(i).func_186857_a("Player"))) return true;
        // The cap is 64 entries: the 65th distinct player is refused.
        if (registrations.size() >= 64) return message(player, "That live event has reached its participant cap.");
        CompoundNBT entry = new CompoundNBT();
        entry.func_186854_a("Player", player.func_110124_au());
        // The profile name and village are copied into the entry at registration time.
        entry.func_74778_a("Name", player.func_146103_bH().getName());
        entry.func_74778_a("Village", membership.village.name());
        registrations.add(entry);
        event.func_218657_a("Registrations", registrations);
        data.putEvent(definitionId, event);
        player.func_146105_b(new StringTextComponent("Registered for live event: " + definitionId), false);
        return true;
    }

    /**
     * An empty compound is taken to mean there is no event. Otherwise the start is moved to now
     * and events are ticked straight away, so this event is processed without waiting for the next
     * scheduled tick.
     */
    public static boolean startEventNow(ServerWorld world, String definitionId) {
        VillageMissionSavedData data = VillageMissionSavedData.get(world);
        CompoundNBT event = data.event(definitionId);
        if (event.isEmpty()) return false;
        event.func_74772_a("Start", System.currentTimeMillis());
        data.putEvent(definitionId, event);
        tickEvents(world, data, System.currentTimeMillis());
        return true;
    }

    /**
     * The cached entry is removed even when the player is not in a ServerWorld. Reconciliation
     * runs only for server-side players.
     */
    public static void refreshMembership(ServerPlayerEntity player) {
        if (player == null) return;
        MEMBERSHIP.remove(player.func_110124_au());
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        Membership currentMembership = membership(player, true);
        reconcileNormalMissionVillage(
                player,
                VillageMissionSavedData.get((ServerWorld) player.field_70170_p),
                currentMembership);
    }

    /**
     * Saves the override position first, then removes this village's coordinator NPCs so that
     * manageCoordinators can place one at the new spot. Entities are collected into an array
     * before any removal, so no entity is removed while the world's entity stream is still being
     * read.
     */
    public static void relocateCoordinator(ServerWorld world, VillageMissionTypes.VillageId village, double x, double y, double z) {
        if (world == null || village == null) return;
        VillageMissionSavedData.get(world).setCoordinatorOverride(village, x, y, z);
        for (Entity entity : world.getEntities().filter(entity -> entity instanceof ShinobiNpcEntity.CustomEntity).toArray(Entity[]::new)) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
            if ("village_mission_coordinator".equals(npc.getEncounterType()) && village.name().equals(npc.getEncounterTeamId())) npc.func_70106_y();
        }
        manageCoordinators(world);
    }

    /**
     * Coordinators are managed only when the player is in the overworld.
     */
    public static void refreshCoordinatorPresence(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)
                || player.func_71121_q().func_234923_W_() != World.field_234918_g_) return;
        manageCoordinators(player.func_71121_q());
    }

    /**
     * True only for ELIMINATE or DEFEND objectives, and only when the requirement is a hostile NPC
     * on the "hostile" team.
     */
    static boolean countsTowardDirectCombatProgress(
            VillageMissionDefinition.Objective objective, VillageMissionSpawnRoster.Requirement requirement, String team) {
        return objective != null && requirement != null
                && (objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
                || objective.type == VillageMissionTypes.ObjectiveType.DEFEND)
                && requirement.kind == VillageMissionSpawnRoster.Kind.HOSTILE_NPC
                && "hostile".equals(team);
    }

    /**
     * Only contact NPCs can recover, and only when their death would not fail the mission.
     */
    static boolean recoversAfterActorDeath(
            VillageMissionDefinition.Objective objective,
            VillageMissionSpawnRoster.Requirement requirement,
            String actorKey,
            String team) {
        return requirement != null
                && requirement.kind == VillageMissionSpawnRoster.Kind.CONTACT_NPC
                && !failsMissionOnActorDeath(objective, requirement, actorKey, team);
    }

    /**
     * This needs an objective and a non-empty actor key. `&&` binds tighter than `||`, so the
     * ESCORT comparison is a single condition. For example, an ESCORT objective with an empty
     * actorKey fails on the death of actor "escort", while actor "guard" on team "hostile" fails
     * only if it is protected. Any actor on the "civilian" team fails the mission.
     */
    static boolean failsMissionOnActorDeath(
            VillageMissionDefinition.Objective objective,
            VillageMissionSpawnRoster.Requirement requirement,
            String actorKey,
            String team) {
        return objective != null
                && actorKey != null && !actorKey.isEmpty()
                && (isProtectedActor(objective, actorKey)
                || objective.type == VillageMissionTypes.ObjectiveType.ESCORT
                && actorKey.equals(objective.actorKey.isEmpty()
                ? "escort"
                : objective.actorKey)
                || "civilian".equals(team));
    }

    public static boolean isMissionCoordinator(Entity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity
                && "village_mission_coordinator".equals(((ShinobiNpcEntity.CustomEntity) entity).getEncounterType());
    }

    /**
     * Two entities that both lack an instance give false here, unlike canInteract.
     */
    public static boolean sameActiveInstance(Entity first, Entity second) {
        UUID firstId = instanceId(first);
        UUID secondId = instanceId(second);
        return firstId != null && firstId.equals(secondId);
    }

    /**
     * The lookup is tried in a fixed order: the interactable's own id; then, for NPCs, the stored
     * instance id; then the owner's active instance for squad NPCs; then the active instance for
     * players. An NPC with an unparseable id gets null and does not fall back to the squad lookup.
     * Terminal instances count as no instance.
     */
    public static UUID instanceId(Entity entity) {
        UUID interactionInstance = VillageMissionInteractables.instanceId(entity);
        if (interactionInstance != null) return interactionInstance;
        if (entity instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
            // Clan mission actors never belong to a village mission instance.
            if (ClanMissionSystem.isClanMissionActor(npc)) return null;
            String id = npc.getMissionInstanceId();
            if (!id.isEmpty()) {
                try { return UUID.fromString(id); }
                catch (IllegalArgumentException ignored) { return null; }
            }
            if (ShinobiSquadSystem.isSquadNpc(npc) && npc.getOwnerUUID() != null
                    && entity.field_70170_p instanceof ServerWorld) {
                VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) entity.field_70170_p).getActive(npc.getOwnerUUID());
                return instance == null || instance.isTerminal() ? null : instance.instanceId;
            }
            return null;
        }
        if (entity instanceof ServerPlayerEntity && entity.field_70170_p instanceof ServerWorld) {
            VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) entity.field_70170_p).getActive(entity.func_110124_au());
            return instance == null || instance.isTerminal() ? null : instance.instanceId;
        }
        return null;
    }

    /**
     * Entities outside any mission interact freely. When only one side is in a mission they cannot
     * interact. When both are in missions, the instance ids must match.
     */
    public static boolean canInteract(Entity actor, Entity target) {
        UUID actorId = instanceId(actor);
        UUID targetId = instanceId(target);
        if (actorId == null && targetId == null) return true;
        return actorId != null && actorId.equals(targetId);
    }

    /**
     * Anything not tied to an instance is visible, except objective props. Mission props and NPCs
     * are visible only to ACTIVE participants of the same live instance. Other tracked entities
     * are limited only in competitive or PvP instances. For example, a player eliminated in a PvP
     * mission still maps to that instance, fails the ACTIVE check on the tracked side and is
     * hidden from its members.
     */
    public static boolean canTrack(ServerPlayerEntity viewer, Entity tracked) {
        if (viewer == null || tracked == null) return true;
        if (!(viewer.field_70170_p instanceof ServerWorld)) return true;
        UUID trackedId = instanceId(tracked);
        // An objective prop with no instance, or a terminal one, is never shown.
        if (tracked instanceof VillageMissionObjectivePropEntity && trackedId == null) return false;
        if (trackedId == null) return true;
        VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) viewer.field_70170_p);
        // getInstance is used here, so the tracked entity's instance is found even if it is not
        // the viewer's active one.
        VillageMissionInstance instance = data.getInstance(trackedId);
        boolean missionOwnedActor = tracked instanceof VillageMissionObjectivePropEntity
                || tracked instanceof ShinobiNpcEntity.CustomEntity;
        if (missionOwnedActor) {
            if (instance == null || instance.isTerminal()) return false;
            VillageMissionInstance viewerInstance = data.getActive(viewer.func_110124_au());
            if (viewerInstance == null || !trackedId.equals(viewerInstance.instanceId)) return false;
            VillageMissionInstance.Participant viewerState = viewerInstance.participants.get(viewer.func_110124_au());
            return viewerState != null && viewerState.state == VillageMissionTypes.ParticipantState.ACTIVE;
        }
        if (instance == null || instance.isTerminal()
                || (instance.definition.scope != VillageMissionTypes.MissionScope.COMPETITIVE
                && instance.definition.category != VillageMissionTypes.MissionCategory.PVP)) return true;
        VillageMissionInstance viewerInstance = data.getActive(viewer.func_110124_au());
        if (viewerInstance == null || !trackedId.equals(viewerInstance.instanceId)) return false;
        VillageMissionInstance.Participant viewerState = viewerInstance.participants.get(viewer.func_110124_au());
        if (viewerState == null || viewerState.state != VillageMissionTypes.ParticipantState.ACTIVE) return false;
        if (tracked instanceof ServerPlayerEntity) {
            VillageMissionInstance.Participant trackedState = instance.participants.get(tracked.func_110124_au());
            return trackedState != null && trackedState.state == VillageMissionTypes.ParticipantState.ACTIVE;
        }
        return true;
    }

    /**
     * Checks only the instance, not the participant state. An eliminated player still counts while
     * the instance is non-terminal.
     */
    public static boolean isCompetitiveParticipant(Entity entity) {
        if (!(entity instanceof ServerPlayerEntity) || !(entity.field_70170_p instanceof ServerWorld)) return false;
        VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) entity.field_70170_p).getActive(entity.func_110124_au());
        return instance != null && !instance.isTerminal()
                && (instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
                || instance.definition.category == VillageMissionTypes.MissionCategory.PVP);
    }

    public static void reconcileCarriedScrollVisual(ServerPlayerEntity player, boolean forceSync) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) return;
        VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) player.field_70170_p).getActive(player.func_110124_au());
        // With no active instance, the visual is set from a null instance.
        VillageMissionCarriedScrollVisual.set(player, isCarryingScroll(instance, player.func_110124_au()), forceSync);
    }

    /**
     * An immutable membership snapshot built once. The village may be null, and registerEvent
     * rejects that case.
     */
    private static final class Membership {
        final VillageMissionTypes.VillageId village;
        final boolean kage;
        final boolean authoritative;
        final long checkedAt;

        Membership(VillageMissionTypes.VillageId village, boolean kage, boolean authoritative, long checkedAt) {
            this.village = village;
            this.kage = kage;
            this.authoritative = authoritative;
            this.checkedAt = checkedAt;
        }
    }
}
