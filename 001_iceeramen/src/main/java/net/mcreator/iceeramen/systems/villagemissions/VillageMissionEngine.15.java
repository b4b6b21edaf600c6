/*
 * Runs village missions on the server. It builds progress and navigation packets for each mission
 * participant, and it keeps a single coordinator NPC near each village's warp point.
 * sendProgressDelta builds one shared NBT delta from the current objective, using progressTarget,
 * trackerProgressText and putNavigation. It then copies that delta for each online participant and
 * adds per-player item data for turn-in objectives. manageCoordinators uses coordinatorsAt to find
 * existing coordinators, uses spawnCoordinator when none is found, and passes the survivor through
 * normalizeCoordinator. The remaining helpers format standing tiers, send chat replies and retire
 * the old per-player mission data.
 */
package net.mcreator.iceeramen.systems.villagemissions;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

    /**
     * Fills in a missing templateId or role by scanning the definition's objectives in order and
     * taking the first spawn-roster requirement that matches the actor's key. Both fields are
     * overwritten together, even if only one was blank. objectiveId is written only when it is
     * empty, so an actor already tied to an objective keeps that objective.
     */
    private static void hydrateActorState(VillageMissionInstance instance, VillageMissionInstance.MissionActorState state) {
        if (!state.templateId.isEmpty() && !state.role.isEmpty()) return;
        for (VillageMissionDefinition.Objective source : instance.definition.objectives) {
            VillageMissionSpawnRoster.Requirement requirement = VillageMissionSpawnRoster.find(instance.definition, source, state.key);
            if (requirement == null) continue;
            state.templateId = requirement.templateId;
            state.role = requirement.role;
            if (state.objectiveId.isEmpty()) state.objectiveId = source.id;
            return;
        }
    }

    /**
     * Sends a full menu snapshot to every participant who is currently online. Offline UUIDs are
     * skipped, and a null server makes the call a no-op.
     */
    private static void sync(VillageMissionInstance instance, MinecraftServer server) {
        if (server == null) return;
        for (UUID id : instance.participants.keySet()) {
            ServerPlayerEntity member = server.func_184103_al().func_177451_a(id);
            if (member != null) IceeMenuNetwork.sendSnapshot(member, false);
        }
    }

    /**
     * Nothing is sent for a terminal instance or when there is no current objective.
     */
    private static void sendProgressDelta(VillageMissionInstance instance, MinecraftServer server) {
        if (server == null || instance == null || instance.isTerminal()) return;
        VillageMissionDefinition.Objective objective = instance.currentObjective();
        if (objective == null) return;
        // The base delta is built once and copied for each member, so tailoring done for one
        // player never leaks into another player's packet.
        CompoundNBT delta = new CompoundNBT();
        delta.func_74778_a("id", instance.definition.id.toString());
        delta.func_74778_a("instance_id", instance.instanceId.toString());
        delta.func_74768_a("progress", instance.objectiveProgress);
        delta.func_74768_a("target", progressTarget(objective));
        delta.func_74768_a("objective_index", instance.objectiveIndex);
        delta.func_74768_a("objective_count", instance.definition.objectives.size());
        delta.func_74778_a("progress_text", trackerProgressText(instance, objective));
        delta.func_74778_a("description", instance.definition.briefing);
        delta.func_74757_a("active", true);
        // Only competitive missions carry a warning line; every other scope sends an empty string.
        delta.func_74778_a("warning_text", instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE ? "One life | Instance isolated" : "");
        // Route points are resolved against the world of the first online participant, and every
        // recipient gets that same position.
        putNavigation(delta, instance, objective, firstOnlineParticipantWorld(instance, server));
        for (UUID id : instance.participants.keySet()) {
            ServerPlayerEntity member = server.func_184103_al().func_177451_a(id);
            if (member == null) continue;
            CompoundNBT tailored = delta.func_74737_b();
            if (objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
                // objectiveProgress is overwritten with each member's own inventory count as the
                // loop runs. After the loop it holds the count of the last online member visited.
                int current = inventoryProgress(member, objective);
                boolean complete = current >= objective.target;
                boolean bound = hasBoundCoordinatorSession(member, instance.definition.village);
                // No container other than the player's own inventory may be open during a turn-in
                boolean idle = member.field_71070_bA == member.field_71069_bz;
                boolean pending = instance.hasPreparedTurnIn();
                instance.objectiveProgress = current;
                tailored.func_74768_a("progress", current);
                tailored.func_74757_a("auto_ready", false);
                tailored.func_74757_a("all_items_present", complete);
                // The turn-in is offered only when all four conditions hold. For example, a player
                // holding every item with another container open gets false, and the reason comes
                // from turnInAvailabilityReason.
                tailored.func_74757_a("turn_in_available", complete && bound && idle && !pending);
                tailored.func_74757_a("turn_in_settling", pending);
                tailored.func_74778_a("turn_in_reason", turnInAvailabilityReason(true, complete, bound, idle, pending, instance.definition.village));
                tailored.func_74778_a("progress_text", itemProgressText(member, objective));
                tailored.func_74778_a("warning_text", current >= objective.target
                    ? "Return to the " + instance.definition.village.displayName() + " Mission Coordinator to turn in"
                    : "Gather every listed item; partial holdings are not donated.");
                putItemRequirements(tailored, member, objective);
            }
            IceeMenuNetwork.sendVillageMissionProgress(member, tailored);
        }
    }

    /**
     * Combat text replaces the normal counter only when the active checkpoint has an encounter,
     * that encounter has started, and hostiles remain. A remaining count of 1 gives "1 hostile
     * remaining" and 3 gives "3 hostiles remaining". Otherwise the text reads "label: progress /
     * target".
     */
    static String trackerProgressText(VillageMissionInstance instance, VillageMissionDefinition.Objective objective) {
        if (instance == null || objective == null) return "";
        int checkpoint = activeCheckpointIndex(instance, objective);
        if (checkpoint >= 0
            && VillageMissionEncounterProfile.hasCheckpointEncounter(objective, checkpoint)) {
            int remaining = VillageMissionSpawnRoster.checkpointRemaining(instance, objective, checkpoint);
            boolean active = VillageMissionSpawnRoster.checkpointStarted(instance, objective, checkpoint);
            if (active && remaining > 0) {
                return "Secure the objective area: " + remaining + " hostile" + (remaining == 1 ? "" : "s") + " remaining";
            }
        }
        return objective.label + ": " + instance.objectiveProgress + " / " + progressTarget(objective);
    }

    /**
     * Returns -1 when there is no checkpoint to track. A capture objective always uses its last
     * route point. Route-following types clamp routeIndex into 0 to size-1, so a routeIndex of 5
     * on a 3-point route gives 2.
     */
    private static int activeCheckpointIndex(VillageMissionInstance instance, VillageMissionDefinition.Objective objective) {
        if (instance == null || objective == null || objective.route.isEmpty()) return -1;
        if (objective.type == VillageMissionTypes.ObjectiveType.CAPTURE) return objective.route.size() - 1;
        if (objective.type == VillageMissionTypes.ObjectiveType.REACH
            || objective.type == VillageMissionTypes.ObjectiveType.INTERACT
            || objective.type == VillageMissionTypes.ObjectiveType.DELIVER
            || objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
            return Math.max(0, Math.min(instance.routeIndex, objective.route.size() - 1));
        }
        return -1;
    }

    /**
     * Route-following types with a non-empty route count their checkpoints, so a 4-point REACH
     * objective has a target of 4. Every other type uses objective.target, and a null objective
     * yields 1.
     */
    private static int progressTarget(VillageMissionDefinition.Objective objective) {
        return objective != null && (objective.type == VillageMissionTypes.ObjectiveType.REACH
            || objective.type == VillageMissionTypes.ObjectiveType.INTERACT
            || objective.type == VillageMissionTypes.ObjectiveType.DELIVER
            || objective.type == VillageMissionTypes.ObjectiveType.ESCORT) && !objective.route.isEmpty()
            ? objective.route.size() : objective == null ? 1 : objective.target;
    }

    /**
     * Picks one navigation target in priority order: the escort's live position while the escort
     * waits for participants, then the spawned prop for a non-contact interact or deliver
     * objective once it is activated, then nothing if combat actors already exist, and finally a
     * route point.
     */
    private static void putNavigation(CompoundNBT tag, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerWorld preferredWorld) {
        // This flag is written before any branch, so every early return still tells the client
        // there is no target.
        tag.func_74757_a("navigation_active", false);
        if (objective == null || objective.route.isEmpty()) return;
        if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT && instance.escortWaitingForParticipants) {
            // An objective with no actor key looks up the escort under the key "escort".
            String escortKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
            VillageMissionInstance.MissionActorState escort = instance.actorState(escortKey);
            if (escort != null && escort.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE && !escort.dimension.isEmpty()) {
                tag.func_74757_a("navigation_active", true);
                tag.func_74778_a("navigation_label", "Return to " + objective.navigationLabel);
                tag.func_74778_a("navigation_dimension", escort.dimension);
                tag.func_74780_a("navigation_x", escort.x);
                tag.func_74780_a("navigation_y", escort.y);
                tag.func_74780_a("navigation_z", escort.z);
                // The escort target uses a fixed 8-block radius rather than the objective's own
                // radius.
                tag.func_74780_a("navigation_radius", 8.0);
                tag.func_74778_a("coordinate_status", objective.coordinateStatus.name());
                // The displayed checkpoint is 1-based and capped at the route size, so routeIndex
                // 2 on a 3-point route shows 3 of 3.
                tag.func_74768_a("navigation_checkpoint", Math.min(instance.routeIndex + 1, objective.route.size()));
                tag.func_74768_a("navigation_checkpoint_count", objective.route.size());
                return;
            }
        }
        if ((objective.type == VillageMissionTypes.ObjectiveType.INTERACT || objective.type == VillageMissionTypes.ObjectiveType.DELIVER)
            && resolvedInteractionAction(objective) != VillageMissionTypes.InteractionAction.CONTACT
            && instance.objectiveActivated) {
            VillageMissionInstance.MissionActorState prop = instance.actorState(VillageMissionSpawnRoster.propKey(objective));
            if (prop != null && prop.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE && !prop.dimension.isEmpty()) {
                tag.func_74757_a("navigation_active", true);
                tag.func_74778_a("navigation_label", objective.navigationLabel);
                tag.func_74778_a("navigation_dimension", prop.dimension);
                tag.func_74780_a("navigation_x", prop.x);
                tag.func_74780_a("navigation_y", prop.y);
                tag.func_74780_a("navigation_z", prop.z);
                tag.func_74780_a("navigation_radius", objective.radius);
                tag.func_74778_a("coordinate_status", objective.coordinateStatus.name());
                // The prop is always presented as the final checkpoint of the route.
                tag.func_74768_a("navigation_checkpoint", objective.route.size());
                tag.func_74768_a("navigation_checkpoint_count", objective.route.size());
                return;
            }
        }
        // Once a hostile or allied actor is live, the route marker is suppressed and navigation
        // stays inactive.
        if (hasCanonicalDirectCombatMaterialization(instance, objective)) return;
        // Area objectives (capture, eliminate and defend) aim at the last route point. Other types
        // aim at routeIndex capped to the route's end, and Math.max below keeps a negative index
        // at 0.
        int index = objective.type == VillageMissionTypes.ObjectiveType.CAPTURE
            || objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
            || objective.type == VillageMissionTypes.ObjectiveType.DEFEND
            ? objective.route.size() - 1
            : Math.min(instance.routeIndex, objective.route.size() - 1);
        VillageMissionDefinition.Point point = objective.route.get(Math.max(0, index));
        tag.func_74757_a("navigation_active", true);
        tag.func_74778_a("navigation_label", objective.navigationLabel);
        tag.func_74778_a("navigation_dimension", point.dimension);
        // A resolved block position is centred by adding 0.5 on x and z. When resolution returns
        // null, the raw point coordinates are sent as they are.
        BlockPos routePoint = navigationRoutePoint(preferredWorld, point);
        tag.func_74780_a("navigation_x", routePoint == null ? point.x : routePoint.func_177958_n() + 0.5D);
        tag.func_74780_a("navigation_y", routePoint == null ? point.y : routePoint.func_177956_o());
        tag.func_74780_a("navigation_z", routePoint == null ? point.z : routePoint.func_177952_p() + 0.5D);
        // Eliminate and defend objectives show their activation radius; every other type shows its
        // completion radius.
        tag.func_74780_a("navigation_radius", objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
            || objective.type == VillageMissionTypes.ObjectiveType.DEFEND
            ? objective.activationRadius
            : objective.radius);
        tag.func_74778_a("coordinate_status", objective.coordinateStatus.name());
        tag.func_74768_a("navigation_checkpoint", index + 1);
        tag.func_74768_a("navigation_checkpoint_count", objective.route.size());
    }

    /**
     * Returns true as soon as any hostile or allied NPC requirement of an eliminate or defend
     * objective has an ACTIVE actor state with a bound entity id. Actor states are looked up under
     * actorIdentity built from the objective id and the requirement key.
     */
    static boolean hasCanonicalDirectCombatMaterialization(VillageMissionInstance instance,
        VillageMissionDefinition.Objective objective) {
        if (instance == null || objective == null
            || (objective.type != VillageMissionTypes.ObjectiveType.ELIMINATE
            && objective.type != VillageMissionTypes.ObjectiveType.DEFEND)) {
            return false;
        }
        for (VillageMissionSpawnRoster.Requirement requirement
            : VillageMissionSpawnRoster.potentialRequirements(instance.definition, objective)) {
            if (requirement.kind != VillageMissionSpawnRoster.Kind.HOSTILE_NPC
                && requirement.kind != VillageMissionSpawnRoster.Kind.ALLIED_NPC) continue;
            VillageMissionInstance.MissionActorState actor =
                instance.actorStates.get(VillageMissionInstance.actorIdentity(objective.id, requirement.key));
            if (actor != null
                && actor.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
                && actor.entityId != null) {
                return true;
            }
        }
        return false;
    }

    private static void refreshVisibility(VillageMissionInstance instance, MinecraftServer server) {
        if (server == null || instance == null) return;
        // Only competitive-scope or PvP-category missions trigger the refresh. When they do, it
        // covers every online player, not just the participants.
        if (instance.definition.scope != VillageMissionTypes.MissionScope.COMPETITIVE
            && instance.definition.category != VillageMissionTypes.MissionCategory.PVP) return;
        for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
            player.func_71121_q().func_72863_F().func_217221_a(player);
        }
    }

    private static void manageCoordinators(ServerWorld world) {
        // Returns for a null world or any world whose key differs from World.field_234918_g_, so
        // coordinators are only managed in that one world.
        if (world == null || world.func_234923_W_() != World.field_234918_g_) return;
        VillageMissionSavedData data = VillageMissionSavedData.get(world);
        for (VillageMissionTypes.VillageId village : VillageMissionTypes.VillageId.values()) {
            VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(village.displayName());
            if (warp == null) continue;
            CompoundNBT override = data.coordinatorOverride(village);
            // A saved override position takes precedence. Without one, the coordinator stands 4
            // blocks off the warp on x and z, so a warp at (100, 64, 200) gives (104, 64, 204).
            double x = override.isEmpty() ? warp.x + 4.0D : override.func_74769_h("X");
            double y = override.isEmpty() ? warp.y : override.func_74769_h("Y");
            double z = override.isEmpty() ? warp.z + 4.0D : override.func_74769_h("Z");
            BlockPos position = new BlockPos(x, y, z);
            // A village whose chunk is not fully available is skipped for this pass, so nothing is
            // spawned or removed there.
            if (!VillageMissionChunkSafety.isFullChunkAvailable(world, position)) continue;
            List<ShinobiNpcEntity.CustomEntity> local = coordinatorsAt(world, village, x, y, z);
            if (local.isEmpty()) {
                ShinobiNpcEntity.CustomEntity created = spawnCoordinator(world, village, position);
                // A failed spawn, from a missing template or a null spawner result, leaves the
                // village without a coordinator until the next call.
                if (created == null) continue;
                local.add(created);
            }
            // Keep the first coordinator and discard any duplicates
            normalizeCoordinator(local.get(0), village);
            for (int extra = 1; extra < local.size(); extra++) local.get(extra).func_70106_y();
        }
    }

    private static List<ShinobiNpcEntity.CustomEntity> coordinatorsAt(ServerWorld world, VillageMissionTypes.VillageId village, double x, double y, double z) {
        List<ShinobiNpcEntity.CustomEntity> out = new ArrayList<>();
        // The search box is 64 blocks wide on x and z and 32 blocks tall, centred on the
        // coordinator position.
        AxisAlignedBB bounds = new AxisAlignedBB(x - 32.0D, y - 16.0D, z - 32.0D, x + 32.0D, y + 16.0D, z + 32.0D);
        for (ShinobiNpcEntity.CustomEntity npc : world.func_225316_b(ShinobiNpcEntity.CustomEntity.class, bounds, null)) {
            // A match needs both the coordinator encounter type and a team id equal to the village
            // enum name, which is the value normalizeCoordinator assigns.
            if ("village_mission_coordinator".equals(npc.getEncounterType()) && village.name().equals(npc.getEncounterTeamId())) out.add(npc);
        }
        return out;
    }

    private static ShinobiNpcEntity.CustomEntity spawnCoordinator(ServerWorld world, VillageMissionTypes.VillageId village, BlockPos position) {
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find("village_mission_coordinator");
        if (template == null) return null;
        ShinobiNpcEntity.CustomEntity npc = ShinobiEncounterSpawner.spawnServiceActor(world, template, 1, "village_mission_coordinator", position);
        if (npc != null) normalizeCoordinator(npc, village);
        return npc;
    }

    /**
     * This is reapplied on every management pass, so a coordinator whose owner, team or name has
     * changed is restored to a blank owner, the village enum name as team, and the "<village>
     * Mission Coordinator" name.
     */
    private static void normalizeCoordinator(ShinobiNpcEntity.CustomEntity npc, VillageMissionTypes.VillageId village) {
        npc.setOwnerUUID(null);
        npc.setEncounterTeamId(village.name());
        npc.func_110163_bv();
        npc.func_184224_h(true);
        npc.func_94061_f(true);
        npc.func_189654_d(true);
        npc.func_213317_d(Vector3d.field_186680_a);
        npc.func_70624_b(null);
        npc.func_70604_c(null);
        npc.func_70606_j(npc.func_110138_aP());
        npc.func_200203_b(new StringTextComponent(village.displayName() + " Mission Coordinator"));
        npc.func_174805_g(true);
    }

    private static String standingTier(int score) {
        // Every threshold is inclusive: 1500 gives Exemplary, 750 Honored, 300 Trusted and 100
        // Recognized, and anything lower is Newcomer. For example, 749 maps to Trusted.
        return score >= 1500 ? "Exemplary" : score >= 750 ? "Honored" : score >= 300 ? "Trusted" : score >= 100 ? "Recognized" : "Newcomer";
    }

    /**
     * Always returns false, so a boolean check can reject with a single return that also sends the
     * chat line and refreshes the player's menu.
     */
    private static boolean message(ServerPlayerEntity player, String text) {
        player.func_146105_b(new StringTextComponent(text), false);
        IceeMenuNetwork.sendSnapshot(player, false);
        return false;
    }

    private static void migrateLegacy(ServerPlayerEntity player) {
        CompoundNBT data = player.getPersistentData();
        // A migration marker of 1 or higher short-circuits, so each player's old "missions" tag is
        // removed and announced only once.
        if (data.func_74762_e("village_mission_migration") >= 1) return;
        data.func_82580_o("missions");
        data.func_74768_a("village_mission_migration", 1);
        player.func_146105_b(new StringTextComponent("Your legacy mission board was retired. Village service records now govern missions."), false);
    }

    /**
     * Immutable record pairing a village with a kage flag, an authoritative flag and a long check
     * time; all four fields are set only in the constructor.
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
