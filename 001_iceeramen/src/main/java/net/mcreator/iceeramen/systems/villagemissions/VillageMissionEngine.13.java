/*
 * Keeps village mission NPCs in step with their saved mission instance: it checks actors as they
 * load, removes duplicates and the actors of finished objectives, tears instances down, and picks
 * participant players near a checkpoint or position. reconcileLoadedMissionActor is the only
 * public method; when it keeps an actor that came from saved data, it calls
 * quarantineLoadedActorPlacement. That call saves four flags in the NPC's persistent data, freezes
 * the NPC, and records a pending marker with a tick. validatePendingLoadedActorPlacement later
 * reads that marker and, once the placement checks out, calls
 * releaseLoadedActorPlacementQuarantine to restore the flags and drop the keys. The removal
 * helpers share the instance's actors set and actorStates map and update them as entities are
 * removed.
 */
package net.mcreator.iceeramen.systems.villagemissions;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

    /**
     * Result of validatePendingLoadedActorPlacement: READY lets the actor act, PENDING means check
     * again on a later call, and INVALID means the entity or its placement failed.
     */
    private enum LoadedActorPlacementStatus {
        READY, PENDING, INVALID
    }

    /**
     * Actors without the pending marker are READY at once; otherwise it waits, then needs full
     * chunks around the box grown by one block, then asks ShinobiNpcSpawnSafety. If that check
     * fails, the quarantine is left in place.
     */
    private static LoadedActorPlacementStatus validatePendingLoadedActorPlacement(
            ServerWorld world, ShinobiNpcEntity.CustomEntity npc) {
        if (world == null || npc == null || npc.field_70170_p != world || npc.field_70128_L || !npc.func_70089_S()) {
            return LoadedActorPlacementStatus.INVALID;
        }
        CompoundNBT data = npc.getPersistentData();
        if (!data.func_74767_n("iceeramen_village_mission_validate_loaded_placement")) {
            return LoadedActorPlacementStatus.READY;
        }
        // Both values are clamped to zero, so age never goes negative even when the stored tick is
        // later than the world clock.
        long queued = Math.max(0L, data.func_74763_f("iceeramen_village_mission_validate_loaded_placement_tick"));
        long age = Math.max(0L, world.func_82737_E() - queued);
        // Worked example: queued at 1000. At tick 1015 the age is 15, so the result is PENDING. At
        // 1030 with func_233570_aj_ true it goes on to the chunk check. At 1030 with it false it
        // stays PENDING until age reaches 100, at tick 1100.
        if (age < 20L || (!npc.func_233570_aj_() && age < 100L)) {
            return LoadedActorPlacementStatus.PENDING;
        }
        if (!VillageMissionChunkSafety.areFullChunksAvailable(
                world, npc.func_174813_aQ().func_186662_g(1.0))) {
            return LoadedActorPlacementStatus.PENDING;
        }
        boolean valid = ShinobiNpcSpawnSafety.isMissionStandingPlacementValid(world, npc, true);
        if (valid) {
            releaseLoadedActorPlacementQuarantine(npc);
            return LoadedActorPlacementStatus.READY;
        }
        return LoadedActorPlacementStatus.INVALID;
    }

    /**
     * Only the first call writes the flag snapshot, so a repeat call cannot overwrite the saved
     * values with the frozen ones. Every call refreshes the marker and its tick, which restarts
     * the 20 and 100 tick waits in validation.
     */
    private static void quarantineLoadedActorPlacement(
            ShinobiNpcEntity.CustomEntity npc, long gameTime) {
        if (npc == null) {
            return;
        }
        CompoundNBT data = npc.getPersistentData();
        if (!data.func_150297_b("iceeramen_village_mission_loaded_placement_quarantine", 10)) {
            CompoundNBT previous = new CompoundNBT();
            previous.func_74757_a("Invulnerable", npc.func_190530_aW());
            previous.func_74757_a("NoAi", npc.func_175446_cd());
            previous.func_74757_a("NoGravity", npc.func_189652_ae());
            previous.func_74757_a("NoClip", npc.field_70145_X);
            data.func_218657_a("iceeramen_village_mission_loaded_placement_quarantine", previous);
        }
        data.func_74757_a("iceeramen_village_mission_validate_loaded_placement", true);
        data.func_74772_a("iceeramen_village_mission_validate_loaded_placement_tick", Math.max(0L, gameTime));
        // The four saved flags are all set to true. Motion and field_70133_I are changed as well,
        // but they are not in the snapshot, so release does not put them back.
        npc.func_184224_h(true);
        npc.func_94061_f(true);
        npc.func_189654_d(true);
        npc.field_70145_X = true;
        npc.func_213317_d(Vector3d.field_186680_a);
        npc.field_70133_I = true;
    }

    /**
     * Called from validation once the placement is valid. It restores the four flags and removes
     * all three persistent keys, after which isLoadedPlacementValidationPending reads false.
     */
    private static void releaseLoadedActorPlacementQuarantine(
            ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) {
            return;
        }
        CompoundNBT data = npc.getPersistentData();
        CompoundNBT previous = data.func_74775_l("iceeramen_village_mission_loaded_placement_quarantine");
        npc.func_184224_h(previous.func_74767_n("Invulnerable"));
        npc.func_94061_f(previous.func_74767_n("NoAi"));
        npc.func_189654_d(previous.func_74767_n("NoGravity"));
        npc.field_70145_X = previous.func_74767_n("NoClip");
        data.func_82580_o("iceeramen_village_mission_validate_loaded_placement");
        data.func_82580_o("iceeramen_village_mission_validate_loaded_placement_tick");
        data.func_82580_o("iceeramen_village_mission_loaded_placement_quarantine");
    }

    /**
     * Reads the same marker that validation checks first; a null NPC counts as not pending.
     */
    private static boolean isLoadedPlacementValidationPending(
            ShinobiNpcEntity.CustomEntity npc) {
        return npc != null
                && npc.getPersistentData().func_74767_n("iceeramen_village_mission_validate_loaded_placement");
    }

    /**
     * Keeps canonical and removes every other NPC of the same instance and role. It looks in two
     * places: the UUIDs in instance.actors, then NPCs within 32 blocks of canonical's box. The
     * checked set starts with canonical and records each id it sees, so no entity is handled twice
     * and canonical is never removed.
     */
    private static void removeKnownActorDuplicates(ServerWorld world, VillageMissionInstance instance,
            String role, ShinobiNpcEntity.CustomEntity canonical) {
        Set<UUID> checked = new HashSet();
        checked.add(canonical.func_110124_au());
        // Loops over a copy, because matching ids are removed from instance.actors inside the
        // loop.
        for (UUID id : new ArrayList<UUID>(instance.actors)) {
            if (!checked.add(id)) continue;
            Entity entity = world.func_217461_a(id);
            // Ids that resolve to nothing or to another type stay in instance.actors; only
            // matching duplicates are dropped from it.
            if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) continue;
            ShinobiNpcEntity.CustomEntity candidate = (ShinobiNpcEntity.CustomEntity)entity;
            if (!candidate.belongsToMission(instance.instanceId) || !role.equals(candidate.getMissionRole())) continue;
            instance.actors.remove(id);
            candidate.func_70106_y();
        }
        // The area search also catches duplicates that were never recorded in instance.actors.
        for (ShinobiNpcEntity.CustomEntity candidate : world.func_225316_b(ShinobiNpcEntity.CustomEntity.class, canonical.func_174813_aQ().func_186662_g(32.0), null)) {
            if (!checked.add(candidate.func_110124_au()) || !candidate.belongsToMission(instance.instanceId) || !role.equals(candidate.getMissionRole())) continue;
            instance.actors.remove(candidate.func_110124_au());
            candidate.func_70106_y();
        }
    }

    /**
     * Counts recorded actors that are alive NPCs of this instance and objective, on the "hostile"
     * team, with an actor state for their role, and for which materializationGenerationMatches
     * holds. An NPC left over from another generation is skipped even when it is alive and on the
     * right team.
     */
    private static int countLivingHostileActors(ServerWorld world, VillageMissionInstance instance,
            String objectiveId) {
        int count = 0;
        for (UUID id : instance.actors) {
            Entity entity = world.func_217461_a(id);
            if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !entity.func_70089_S()) continue;
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)entity;
            VillageMissionInstance.MissionActorState state =
                    instance.actorState(npc.getMissionRole());
            if (npc.belongsToMission(instance.instanceId)
                    && objectiveId.equals(npc.getMissionObjectiveId())
                    && "hostile".equals(npc.getEncounterTeamId())
                    && state != null
                    && materializationGenerationMatches(npc, state)) count++;
        }
        return count;
    }

    /**
     * Removes a completed objective's actors from every loaded world, then drops their actor
     * states and health entries. Actors that retainsActor keeps lose neither their entity nor
     * their state. The state pass loops over a copy because removeActorState changes actorStates.
     */
    private static void removeObjectiveActors(ServerWorld world, VillageMissionInstance instance,
            VillageMissionDefinition.Objective completed) {
        if (world == null || instance == null || completed == null) {
            return;
        }
        for (ServerWorld loadedWorld : world.func_73046_m().func_212370_w()) {
            removeObjectiveActorsInWorld(loadedWorld, instance, completed);
        }
        for (VillageMissionInstance.MissionActorState state
                : new ArrayList<>(instance.actorStates.values())) {
            if (completed.id.equals(state.objectiveId)
                    && !retainsActor(instance, completed, state.key)) {
                // A state may have no entity id; in that case only the state and its health entry
                // are dropped.
                if (state.entityId != null) {
                    instance.actors.remove(state.entityId);
                }
                instance.removeActorState(state);
                instance.actorHealth.remove(state.key);
            }
        }
    }

    /**
     * The ids come from instance.actors plus this objective's state entity ids, so an actor whose
     * id has left instance.actors is still found. Interactables tagged with the completed
     * objective are removed without the retain check. NPCs are removed only when their objective
     * id matches and retainsActor is false.
     */
    private static void removeObjectiveActorsInWorld(ServerWorld world,
            VillageMissionInstance instance, VillageMissionDefinition.Objective completed) {
        Set<UUID> knownIds = new HashSet<>(instance.actors);
        for (VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
            if (completed.id.equals(state.objectiveId) && state.entityId != null) {
                knownIds.add(state.entityId);
            }
        }
        for (UUID id : knownIds) {
            Entity entity = world.func_217461_a(id);
            if (entity != null && VillageMissionInteractables.isInteractable(entity)
                    && completed.id.equals(VillageMissionInteractables.objectiveId(entity))) {
                entity.func_70106_y();
                instance.actors.remove(id);
                continue;
            }
            if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
                continue;
            }
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)entity;
            if (!completed.id.equals(npc.getMissionObjectiveId())
                    || retainsActor(instance, completed, npc.getMissionRole())) {
                continue;
            }
            // Route traversal is turned off before the entity is removed, as cleanup also does for
            // living entities.
            ChakraClimbSystem.disableNpcRouteTraversal(npc);
            entity.func_70106_y();
            instance.actors.remove(id);
        }
    }

    /**
     * An actor outlives the finished objective in three cases. First, it is the objective's escort
     * (actorKey, or "escort" when empty) and retainActor is set. Second, the next objective's
     * protectActor names it. Third, any objective up to and including the current index lists a
     * matching persistent actor. Null or empty inputs give false.
     */
    private static boolean retainsActor(VillageMissionInstance instance,
            VillageMissionDefinition.Objective objective, String actorKey) {
        if (instance == null || objective == null || actorKey == null || actorKey.isEmpty()) {
            return false;
        }
        String escortKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
        if (objective.retainActor && actorKey.equals(escortKey)) {
            return true;
        }
        // objectiveIndex is read as the completed objective, so this holds only before the index
        // advances. Example: with 3 objectives and index 1, key "guard" is kept when objective 2's
        // protectActor is "guard".
        int completedIndex = instance.objectiveIndex;
        if (completedIndex + 1 < instance.definition.objectives.size()
                && actorKey.equals(instance.definition.objectives.get(completedIndex + 1).protectActor)) {
            return true;
        }
        for (int index = 0; index <= completedIndex
                && index < instance.definition.objectives.size(); index++) {
            if (persistentActor(instance.definition.objectives.get(index), actorKey)) {
                return true;
            }
        }
        return false;
    }

    private static boolean persistentActor(VillageMissionDefinition.Objective objective,
            String key) {
        for (VillageMissionDefinition.ActorSpec actor : objective.actors) {
            // A key matches a persistent spec exactly or with an underscore suffix: spec "bandit"
            // matches "bandit" and "bandit_2", but not "bandits".
            if (actor.persistent && (actor.key.equals(key) || key.startsWith(actor.key + "_"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tears an instance down. It cancels pending interactions, removes every known entity (the
     * actors set plus state entity ids) from each loaded world, then clears the set and each
     * state's entityId. The actor states themselves stay; they are only unlinked from entities.
     */
    private static void cleanup(VillageMissionInstance instance, MinecraftServer server) {
        VillageMissionInteractionService.cancelInstance(instance.instanceId);
        Set<UUID> knownIds = new HashSet<UUID>(instance.actors);
        for (VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
            if (state.entityId != null) knownIds.add(state.entityId);
        }
        for (ServerWorld world : server.func_212370_w()) {
            // Every id is tried in every world; a lookup that finds nothing gives null and is
            // skipped.
            for (UUID id : knownIds) {
                Entity entity = world.func_217461_a(id);
                if (entity instanceof LivingEntity) ChakraClimbSystem.disableNpcRouteTraversal((LivingEntity)entity);
                if (entity != null) entity.func_70106_y();
            }
        }
        // Safe to clear only now, because knownIds was copied from this set before the removal
        // loop.
        instance.actors.clear();
        for (VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
            state.entityId = null;
        }
    }

    /**
     * Resolves the participants that may trigger an escort ambush.
     *
     * <p>A participant must lie within the checkpoint activation radius measured
     * from the checkpoint anchor, and within forty blocks of the escort.
     * Survivors are returned nearest to the checkpoint first, with the UUID as
     * tie-breaker.</p>
     */
    private static List<ServerPlayerEntity> eligibleEscortAmbushParticipants(
            ServerWorld world,
            VillageMissionInstance instance,
            ShinobiNpcEntity.CustomEntity escort,
            BlockPos checkpointAnchor,
            double activationRadius) {
        List<ServerPlayerEntity> eligible = new ArrayList<>();
        if (world == null || instance == null || escort == null || !escort.func_70089_S()
                || escort.field_70128_L || escort.field_70170_p != world
                || checkpointAnchor == null) {
            return eligible;
        }

        // Measures from the block's horizontal center at its base y: anchor (10, 64, -3) gives
        // (10.5, 64, -2.5).
        final double checkpointX = checkpointAnchor.func_177958_n() + 0.5D;
        final double checkpointY = checkpointAnchor.func_177956_o();
        final double checkpointZ = checkpointAnchor.func_177952_p() + 0.5D;
        // A negative radius becomes zero, so then only an escort exactly at that point passes.
        final double safeRadius = Math.max(0.0D, activationRadius);
        final double maximumCheckpointDistanceSquared = safeRadius * safeRadius;
        // If the escort itself is outside the radius, no participant can qualify.
        if (escort.func_70092_e(checkpointX, checkpointY, checkpointZ)
                > maximumCheckpointDistanceSquared) {
            return eligible;
        }

        // Measured from the escort's center.
        final double maximumEscortDistanceSquared = 40.0D * 40.0D;
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE) {
                continue;
            }
            ServerPlayerEntity player = world.func_73046_m().func_184103_al()
                    .func_177451_a(participant.playerId);
            // The negated greater-than tests make both limits inclusive, so a player exactly 40
            // blocks from the escort still qualifies.
            if (player != null && player.field_70170_p == world && !player.field_70128_L
                    && player.func_70089_S() && !player.func_175149_v()
                    && !(player.func_70092_e(checkpointX, checkpointY, checkpointZ)
                    > maximumCheckpointDistanceSquared)
                    && !(player.func_70068_e(escort) > maximumEscortDistanceSquared)) {
                eligible.add(player);
            }
        }

        // Equal distances are ordered by UUID.compareTo, so the result does not depend on how
        // participants are stored.
        eligible.sort((left, right) -> {
            int distance = Double.compare(
                    left.func_70092_e(checkpointX, checkpointY, checkpointZ),
                    right.func_70092_e(checkpointX, checkpointY, checkpointZ));
            return distance != 0 ? distance : left.func_110124_au().compareTo(right.func_110124_au());
        });
        return eligible;
    }

    /**
     * Scans for the closest ACTIVE participant whose player is in this world and passes the usual
     * state checks. Distance is in 3D from the block's horizontal center. The comparison is
     * strict, so on a tie the first player found wins. Returns null when nobody qualifies.
     */
    private static ServerPlayerEntity nearestActiveParticipant(
            ServerWorld world, VillageMissionInstance instance, BlockPos reference) {
        if (world == null || instance == null || reference == null) return null;
        ServerPlayerEntity nearest = null;
        double nearestDistanceSq = Double.MAX_VALUE;
        double x = reference.func_177958_n() + 0.5D;
        double y = reference.func_177956_o();
        double z = reference.func_177952_p() + 0.5D;
        for (VillageMissionInstance.Participant participant
                : instance.participants.values()) {
            if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE) continue;
            ServerPlayerEntity player = world.func_73046_m().func_184103_al()
                    .func_177451_a(participant.playerId);
            if (player == null || player.field_70170_p != world
                    || player.field_70128_L || !player.func_70089_S()
                    || player.func_175149_v()) continue;
            double distanceSq = player.func_70092_e(x, y, z);
            if (distanceSq < nearestDistanceSq) {
                nearest = player;
                nearestDistanceSq = distanceSq;
            }
        }
        return nearest;
    }

    /**
     * Tests only the nearest participant against the radius; if that one is outside, nobody else
     * can be inside. A NaN, infinite, zero or negative radius gives null. Example: with radius 8,
     * a squared distance of 64 passes and 64.01 does not.
     */
    private static ServerPlayerEntity nearestActiveParticipantWithin(
            ServerWorld world, VillageMissionInstance instance, BlockPos reference,
            double radius) {
        if (reference == null || !Double.isFinite(radius) || radius <= 0.0D) return null;
        ServerPlayerEntity participant =
                nearestActiveParticipant(world, instance, reference);
        if (participant == null) return null;
        double x = reference.func_177958_n() + 0.5D;
        double y = reference.func_177956_o();
        double z = reference.func_177952_p() + 0.5D;
        return participant.func_70092_e(x, y, z) <= radius * radius
                ? participant : null;
    }

    /**
     * Uses horizontal distance only, so y is ignored and a player far above or below the point
     * still counts. Results are sorted nearest first. Ties are broken by comparing UUID strings,
     * which can order equal distances differently from the UUID.compareTo used for the ambush
     * list.
     */
    private static List<ServerPlayerEntity> activeParticipantsWithin(
            ServerWorld world, VillageMissionInstance instance, BlockPos reference,
            double radius) {
        List<ServerPlayerEntity> eligible = new ArrayList<>();
        if (world == null || instance == null || reference == null
                || !Double.isFinite(radius) || radius <= 0.0D) return eligible;
        double x = reference.func_177958_n() + 0.5D;
        double z = reference.func_177952_p() + 0.5D;
        double maximumDistanceSq = radius * radius;
        for (VillageMissionInstance.Participant participant
                : instance.participants.values()) {
            if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE) continue;
            ServerPlayerEntity player = world.func_73046_m().func_184103_al()
                    .func_177451_a(participant.playerId);
            if (player != null && player.field_70170_p == world
                    && !player.field_70128_L && player.func_70089_S()
                    && !player.func_175149_v() && !(horizontalDistanceSq(
                            player.func_226277_ct_(), player.func_226281_cx_(), x, z)
                            > maximumDistanceSq)) eligible.add(player);
        }
        eligible.sort((left, right) -> {
            int distance = Double.compare(horizontalDistanceSq(left.func_226277_ct_(),
                    left.func_226281_cx_(), x, z), horizontalDistanceSq(right.func_226277_ct_(),
                    right.func_226281_cx_(), x, z));
            return distance != 0 ? distance : left.func_110124_au().toString().compareTo(
                    right.func_110124_au().toString());
        });
        return eligible;
    }

    /**
     * Squared distance in x and z only: (3, 4) against (0, 0) gives 9 + 16 = 25.
     */
    static double horizontalDistanceSq(double firstX, double firstZ,
            double secondX, double secondZ) {
        double x = firstX - secondX;
        double z = firstZ - secondZ;
        return x * x + z * z;
    }

    /**
     * Supplies the one-based spawn attempt ordinal recorded for the actor,
     * or 1 when no state is known.
     */
    private static int spawnAttemptOrdinal(
            VillageMissionInstance instance, String actorKey) {
        VillageMissionInstance.MissionActorState state = instance == null
                || actorKey == null ? null : instance.actorState(actorKey);
        // A recorded count of zero or less is also raised to 1.
        return state == null ? 1 : Math.max(1, state.spawnAttempts);
    }

    private static void adjustRejectedMaterializationAttempt(
            VillageMissionInstance.MissionActorState state,
            ShinobiEncounterSpawner.MissionActorSpawnResult result,
            long gameTime) {
        // A null state or result does nothing.
        if (state == null || result == null) return;
        String reason = result.retryReason();
        // The reason string is checked before the outcome, so a scheduler deferral always takes
        // the one-tick path, whatever its outcome.
        if ("spawn_scheduler_deferred".equals(reason)) {
            VillageMissionMaterialization.deferSchedulerAttempt(state, gameTime, 1L);
            return;
        }

        // Invalid requirements are pushed back indefinitely; other rejections retry after four ticks.
        long retryTicks = result.getOutcome()
                == ShinobiEncounterSpawner.MissionActorPlacementOutcome.REJECTED_INVALID_REQUIREMENT
                ? Long.MAX_VALUE
                : 4L;
        VillageMissionMaterialization.rescheduleRejectedAttempt(
                state, gameTime, retryTicks, reason);
    }

    /**
     * Prefers the candidate result unless it was not placed and its outcome
     * ranks no higher than the current result's.
     */
    private static ShinobiEncounterSpawner.MissionActorSpawnResult
            preferredDeferredSpawnResult(
                    ShinobiEncounterSpawner.MissionActorSpawnResult current,
                    ShinobiEncounterSpawner.MissionActorSpawnResult candidate) {
        // Examples: current DEFERRED_NO_SAFE_POSITION (2) and candidate DEFERRED_CHUNK_UNAVAILABLE
        // (3) gives the candidate; a candidate at 1 keeps current; equal ranks keep current. A
        // null candidate returns current, even when current is null.
        if (candidate == null) return current;
        if (current == null || candidate.isPlaced()) return candidate;
        return deferredOutcomePriority(candidate.getOutcome())
                > deferredOutcomePriority(current.getOutcome()) ? candidate : current;
    }

    /**
     * Any outcome not listed here, placed ones included, ranks 0.
     */
    private static int deferredOutcomePriority(
            ShinobiEncounterSpawner.MissionActorPlacementOutcome outcome) {
        if (outcome == ShinobiEncounterSpawner
                .MissionActorPlacementOutcome.REJECTED_INVALID_REQUIREMENT) return 4;
        if (outcome == ShinobiEncounterSpawner
                .MissionActorPlacementOutcome.DEFERRED_CHUNK_UNAVAILABLE) return 3;
        if (outcome == ShinobiEncounterSpawner
                .MissionActorPlacementOutcome.DEFERRED_NO_SAFE_POSITION) return 2;
        if (outcome == ShinobiEncounterSpawner
                .MissionActorPlacementOutcome.DEFERRED_NO_VISIBLE_POSITION) return 1;
        return 0;
    }

    /**
     * Returns true for the first ACTIVE in-world player within the radius in 3D, limit inclusive.
     * Unlike the other helpers it does not check world or instance for null, so callers must pass
     * both.
     */
    private static boolean participantNear(ServerWorld world,
            VillageMissionInstance instance, double x, double y, double z,
            double radius) {
        double radiusSq = radius * radius;
        for (VillageMissionInstance.Participant participant
                : instance.participants.values()) {
            if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE) continue;
            ServerPlayerEntity player = world.func_73046_m().func_184103_al()
                    .func_177451_a(participant.playerId);
            if (player != null && player.field_70170_p == world
                    && !player.field_70128_L && player.func_70089_S()
                    && !player.func_175149_v()
                    && player.func_70092_e(x, y, z) <= radiusSq) return true;
        }
        return false;
    }

    /**
     * Reconciles a loaded mission actor with the mission instance and actor
     * state it refers to.
     * @return true only when the actor may remain.
     */
    public static boolean reconcileLoadedMissionActor(
            ServerWorld world, ShinobiNpcEntity.CustomEntity npc) {
        // Null inputs, clan mission actors and NPCs with no mission instance id are outside this
        // check and are kept.
        if (world == null || npc == null) {
            return true;
        }
        if (ClanMissionSystem.isClanMissionActor(npc)) {
            return true;
        }
        if (npc.getMissionInstanceId().isEmpty()) {
            return true;
        }
        // Village mission actors are kept only in World.field_234918_g_; in any other world they
        // are rejected at once.
        if (world.func_234923_W_() != World.field_234918_g_) {
            return false;
        }
        UUID instanceId;
        // A malformed instance id rejects the actor instead of throwing.
        try {
            instanceId = UUID.fromString(npc.getMissionInstanceId());
        } catch (IllegalArgumentException exception) {
            return false;
        }
        VillageMissionSavedData data = VillageMissionSavedData.get(world);
        VillageMissionInstance instance = data.getInstance(instanceId);
        if (instance == null || instance.isTerminal()) {
            return false;
        }
        VillageMissionDefinition.Objective objective = instance.currentObjective();
        String actorKey = npc.getMissionRole();
        if (objective == null || actorKey.isEmpty()
                || !actorExpectedByObjective(instance, objective, actorKey)) {
            return false;
        }
        VillageMissionSpawnRoster.Requirement currentRequirement =
                VillageMissionSpawnRoster.find(instance.definition, objective, actorKey);
        // An NPC tagged with an earlier objective passes the next check only when the roster lists
        // it as RETAINED_NPC for the current objective.
        boolean retainedFromEarlierObjective = currentRequirement != null
                && currentRequirement.kind == VillageMissionSpawnRoster.Kind.RETAINED_NPC;
        if (!objective.id.equals(npc.getMissionObjectiveId())
                && !retainedFromEarlierObjective) {
            return false;
        }
        VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
        // With no state, the kill check uses the current objective id. A killed or DEAD actor is
        // dropped from instance.actors, and func_76185_a is called, as after each change to the
        // instance in this method.
        if (instance.isActorKilled(state == null ? objective.id : state.objectiveId, actorKey)
                || (state != null
                && state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)) {
            instance.actors.remove(npc.func_110124_au());
            data.func_76185_a();
            return false;
        }
        // Creates the state from the NPC's own tags, with the team reduced to "hostile" or
        // "allied".
        if (state == null) {
            state = instance.actorState(actorKey, npc.getMissionObjectiveId(),
                    npc.getTemplateId(), "hostile".equals(npc.getEncounterTeamId())
                            ? "hostile" : "allied");
        }
        // The NPC is rejected and dropped from instance.actors when canAdoptMaterialization says
        // it cannot take over this state.
        if (!canAdoptMaterialization(npc, state)) {
            instance.actors.remove(npc.func_110124_au());
            data.func_76185_a();
            return false;
        }
        // Actors that did not come from saved data stop here, with no retagging, registration or
        // quarantine.
        if (!npc.wasLoadedFromSavedData()) {
            return true;
        }
        String templateId = npc.getTemplateId();
        String team = "hostile".equals(npc.getEncounterTeamId())
                ? "hostile" : "allied";
        String objectiveId = objective.id;
        // Retags a retained NPC still carrying its old objective id, or one whose team id is
        // neither "hostile" nor "allied". The state is then rebuilt for the current objective, and
        // the generation used is at least 1.
        if (!objectiveId.equals(npc.getMissionObjectiveId())
                || !team.equals(npc.getEncounterTeamId())) {
            npc.setMissionContext(instance.instanceId, objectiveId, actorKey, team);
            state = instance.actorState(actorKey, objectiveId, templateId, team);
            tagMaterialization(npc, actorKey, Math.max(1, state.generation));
        }
        // The interaction actor of an INTERACT or DELIVER objective is set up as a contact; every
        // other actor is registered, and the escort of an ESCORT objective is configured first.
        if ((objective.type != VillageMissionTypes.ObjectiveType.INTERACT
                && objective.type != VillageMissionTypes.ObjectiveType.DELIVER)
                || !actorKey.equals(interactionActorKey(objective))) {
            String escortKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
            if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT
                    && actorKey.equals(escortKey)) {
                configureMissionEscort(instance, objective, npc);
            }
            registerActor(world, instance, npc, objectiveId, actorKey,
                    templateId, team);
        } else {
            configureMissionContact(world, instance, objective, npc);
        }
        // Each saved-data actor that gets this far is frozen, so
        // validatePendingLoadedActorPlacement must later release it.
        quarantineLoadedActorPlacement(npc, world.func_82737_E());
        data.func_76185_a();
        return true;
    }

}
