/*
 * Drives escort and retained NPCs for village missions, keeping all per-NPC follow, formation,
 * heading, steering and path-request state in the entity's persistent NBT so it survives between
 * ticks. An escort is bound to one active participant as its guide; binding or rebinding stops its
 * movement and wipes the formation slot, heading and pending path request so they are rebuilt for
 * the new guide. Formation anchors come from a normalized heading plus a slot that is shared out
 * among every escort following the same guide. Recovery helpers nudge a stuck escort forward or
 * drop it down a ledge by starting a path to a safe position. Retained NPCs of an objective are
 * re-registered when found, or respawned near a recovery anchor when missing, under the
 * materialization retry and budget rules.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

    /**
     * Wipes the detour, route wall-climb, climb timing and position-sample keys while leaving the
     * guide, formation and path-request keys alone; clearEscortFollowState handles those. Null
     * escorts are ignored.
     */
    private static void clearEscortRecovery(ShinobiNpcEntity.CustomEntity escort) {
        if (escort == null) return;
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

    private static ServerPlayerEntity escortGuide(ServerWorld world,
                                                  VillageMissionInstance instance,
                                                  ShinobiNpcEntity.CustomEntity escort) {
        if (world == null || instance == null || escort == null) return null;
        CompoundNBT persistent = escort.getPersistentData();
        // A stored guide is kept only while it still resolves to an active, present participant;
        // otherwise the guide and its formation slot are dropped so a new guide can be picked
        // below.
        if (persistent.func_186855_b("iceeramen_village_escort_guide")) {
            ServerPlayerEntity current =
                    activeEscortParticipant(world, instance, persistent.func_186857_a("iceeramen_village_escort_guide"));
            if (current != null) {
                return current;
            }
            persistent.func_82580_o("iceeramen_village_escort_guide");
            persistent.func_82580_o("iceeramen_village_escort_formation_slot");
        }

        // The escort's owner is preferred as the new guide, and the nearest active participant to
        // the escort's block position is used only when the owner does not qualify.
        ServerPlayerEntity selected =
                activeEscortParticipant(world, instance, escort.getOwnerUUID());
        if (selected == null) {
            selected = nearestActiveParticipant(world, instance, escort.func_233580_cy_());
        }
        // When nobody qualifies, null is returned and no guide key is written, so the next call
        // searches again.
        if (selected != null) {
            bindEscortGuide(escort, selected);
        }
        return selected;
    }

    /**
     * Returns the player only if the UUID belongs to a participant in ACTIVE state who is online,
     * in this same world, not removed, alive and not a spectator; any failed check gives null
     * rather than an error.
     */
    private static ServerPlayerEntity activeEscortParticipant(ServerWorld world,
                                                              VillageMissionInstance instance,
                                                              UUID playerId) {
        if (world == null || instance == null || playerId == null) return null;
        VillageMissionInstance.Participant participant = instance.participants.get(playerId);
        if (participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE) {
            return null;
        }
        ServerPlayerEntity player =
                world.func_73046_m().func_184103_al().func_177451_a(playerId);
        return player != null
                && player.field_70170_p == world
                && !player.field_70128_L
                && player.func_70089_S()
                && !player.func_175149_v()
                ? player : null;
    }

    private static void bindEscortGuide(ShinobiNpcEntity.CustomEntity escort,
                                        ServerPlayerEntity guide) {
        if (escort == null || guide == null) return;
        CompoundNBT persistent = escort.getPersistentData();
        UUID guideId = guide.func_110124_au();
        // Rebinding to the guide already stored returns early, so calling this every tick does not
        // keep stopping the escort or resetting its formation.
        if (persistent.func_186855_b("iceeramen_village_escort_guide")
                && guideId.equals(persistent.func_186857_a("iceeramen_village_escort_guide"))) {
            return;
        }
        // Movement is stopped with braking before the switch, so the escort does not keep heading
        // for a spot chosen for the old guide.
        stopEscortMovement(escort, true);
        persistent.func_186854_a("iceeramen_village_escort_guide", guideId);
        // The slot, stored heading and path request all belong to the old guide, so they are
        // cleared to make escortFormationSlot and escortFormationAnchor recompute them.
        persistent.func_82580_o("iceeramen_village_escort_formation_slot");
        persistent.func_82580_o("iceeramen_village_escort_heading_active");
        persistent.func_82580_o("iceeramen_village_escort_heading_x");
        persistent.func_82580_o("iceeramen_village_escort_heading_z");
        clearEscortPathRequest(escort);
    }

    private static BlockPos escortFormationAnchor(ServerWorld world,
                                                  ShinobiNpcEntity.CustomEntity escort,
                                                  ServerPlayerEntity guide) {
        CompoundNBT persistent = escort.getPersistentData();
        // Heading falls back from the guide's motion to the stored heading, the guide-escort
        // offset, the guide's look vector and finally a fixed per-entity angle.
        Vector3d guideMotion = guide.func_213322_ci();
        double headingX = guideMotion.field_72450_a;
        double headingZ = guideMotion.field_72449_c;
        double headingLengthSq = headingX * headingX + headingZ * headingZ;
        // 0.0025 is a squared horizontal speed of 0.05 blocks per tick; a guide slower than that
        // is treated as standing still, and the last stored heading is reused so the formation
        // does not swing around while the guide stops.
        if (headingLengthSq < 0.0025
                && persistent.func_74767_n("iceeramen_village_escort_heading_active")) {
            headingX = persistent.func_74769_h("iceeramen_village_escort_heading_x");
            headingZ = persistent.func_74769_h("iceeramen_village_escort_heading_z");
            headingLengthSq = headingX * headingX + headingZ * headingZ;
        }
        // Each later fallback runs only while the heading is still non-finite or shorter than
        // 0.001 blocks, for example when guide and escort stand at the same X and Z.
        if (!Double.isFinite(headingLengthSq) || headingLengthSq < 1.0e-6D) {
            headingX = guide.func_226277_ct_() - escort.func_226277_ct_();
            headingZ = guide.func_226281_cx_() - escort.func_226281_cx_();
            headingLengthSq = headingX * headingX + headingZ * headingZ;
        }
        if (!Double.isFinite(headingLengthSq) || headingLengthSq < 1.0e-6D) {
            Vector3d look = guide.func_70040_Z();
            headingX = look.field_72450_a;
            headingZ = look.field_72449_c;
            headingLengthSq = headingX * headingX + headingZ * headingZ;
        }
        if (!Double.isFinite(headingLengthSq) || headingLengthSq < 1.0e-6D) {
            // The last resort takes a fixed angle per entity from its UUID: floorMod into 0..6282
            // divided by 1000 gives 0 to about 6.28 radians, so a remainder of 1571 gives an angle
            // of 1.571 and a heading close to (0, 1).
            double angle = Math.floorMod(escort.func_110124_au().getLeastSignificantBits(), 6283L)
                    / 1000.0D;
            headingX = Math.cos(angle);
            headingZ = Math.sin(angle);
            headingLengthSq = 1.0D;
        }
        // Every branch leaves a length-squared of at least 1.0e-6, so the division is finite and
        // the stored heading is a unit vector.
        double inverseLength = 1.0D / Math.sqrt(headingLengthSq);
        headingX *= inverseLength;
        headingZ *= inverseLength;
        // The normalized heading is saved so the next call can reuse it while the guide stands
        // still.
        persistent.func_74757_a("iceeramen_village_escort_heading_active", true);
        persistent.func_74780_a("iceeramen_village_escort_heading_x", headingX);
        persistent.func_74780_a("iceeramen_village_escort_heading_z", headingZ);
        // The slot is split into lane and row, and the row feeds the trailing distance, so escorts
        // with more slots ahead of them in the order trail further behind the guide.
        int slot = escortFormationSlot(world, escort, guide);
        int lane = VillageMissionEscortNavigation.formationLane(slot);
        int row = VillageMissionEscortNavigation.formationRow(slot);
        double trailingDistance = VillageMissionEscortNavigation.formationTrailingDistance(
                2.75D, row,
                2.25D);
        return VillageMissionEscortNavigation.formationAnchor(
                guide.func_226277_ct_(), guide.func_226278_cu_(), guide.func_226281_cx_(),
                headingX, headingZ, lane, trailingDistance,
                1.8D);
    }

    private static int escortFormationSlot(ServerWorld world,
                                           ShinobiNpcEntity.CustomEntity escort,
                                           ServerPlayerEntity guide) {
        if (world == null || escort == null || guide == null) return 0;
        UUID guideId = guide.func_110124_au();
        // Only escorts within 128 blocks of the guide's bounding box take part in slot assignment,
        // so escorts further away do not hold on to a slot here.
        AxisAlignedBB search = guide.func_174813_aQ().func_186662_g(128.0D);
        List<ShinobiNpcEntity.CustomEntity> escorts =
                world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, search,
                        entity -> sharesEscortGuide(entity, guideId));
        // The escort asking is always added, even when the filter rejected it (for example when it
        // is not mission-controlled), so it is certain to receive a slot.
        if (!escorts.contains(escort)) {
            escorts.add(escort);
        }
        // Sorting by UUID gives every call the same claim order, so the same escort wins any slot
        // conflict each time.
        escorts.sort((left, right) ->
                left.func_110124_au().compareTo(right.func_110124_au()));

        Set<Integer> claimed = new HashSet<>();
        for (ShinobiNpcEntity.CustomEntity candidate : escorts) {
            CompoundNBT persistent = candidate.getPersistentData();
            // A missing or negative stored slot is read as -1 so it gets reassigned.
            int slot = persistent.func_74764_b("iceeramen_village_escort_formation_slot")
                    ? persistent.func_74762_e("iceeramen_village_escort_formation_slot") : -1;
            // A stored slot is kept unless an escort earlier in the order already claimed it;
            // otherwise the lowest free slot is written back. Example: A holds 1, B holds 1 and C
            // has none, so A keeps 1, B gets 0 and C gets 2.
            if (slot < 0 || !claimed.add(slot)) {
                slot = 0;
                while (claimed.contains(slot)) slot++;
                persistent.func_74768_a("iceeramen_village_escort_formation_slot", slot);
                claimed.add(slot);
            }
        }
        // The escort was in the list, so its stored slot was checked or written above; max(0, ...)
        // keeps the result non-negative.
        return Math.max(0, escort.getPersistentData().func_74762_e("iceeramen_village_escort_formation_slot"));
    }

    private static boolean sharesEscortGuide(ShinobiNpcEntity.CustomEntity escort,
                                             UUID guideId) {
        if (escort == null || guideId == null
                || escort.field_70128_L
                || !escort.func_70089_S()
                || !escort.isVillageMissionEscortControlled()) {
            return false;
        }
        CompoundNBT persistent = escort.getPersistentData();
        // An escort with no stored guide counts as following its owner, which matches how
        // escortGuide picks a guide first.
        UUID assignedGuide = persistent.func_186855_b("iceeramen_village_escort_guide")
                ? persistent.func_186857_a("iceeramen_village_escort_guide") : escort.getOwnerUUID();
        return guideId.equals(assignedGuide);
    }

    /**
     * Returns the squared block distance between the stored path target and the new target, 0 for
     * null input, and Double.MAX_VALUE when no target was stored, so a missing request always
     * compares as moved far enough to issue a new path.
     */
    private static double escortPathTargetMovementSquared(ShinobiNpcEntity.CustomEntity escort,
                                                          BlockPos target) {
        if (escort == null || target == null) return 0.0D;
        CompoundNBT persistent = escort.getPersistentData();
        if (!persistent.func_74764_b("iceeramen_village_escort_path_target")) {
            return Double.MAX_VALUE;
        }
        BlockPos previous = BlockPos.func_218283_e(
                persistent.func_74763_f("iceeramen_village_escort_path_target"));
        return previous.func_177951_i(target);
    }

    private static long escortPathRequestTick(ShinobiNpcEntity.CustomEntity escort) {
        // A missing or negative stored tick reads as 0.
        return escort == null ? 0L
                : Math.max(0L, escort.getPersistentData()
                .func_74763_f("iceeramen_village_escort_path_request_tick"));
    }

    private static void storeEscortPathRequest(ShinobiNpcEntity.CustomEntity escort,
                                               BlockPos target,
                                               long gameTime) {
        if (escort == null || target == null) return;
        CompoundNBT persistent = escort.getPersistentData();
        // The target is stored packed into a long and read back in escortPathTargetMovementSquared
        // with the matching unpacking call.
        persistent.func_74772_a("iceeramen_village_escort_path_target", target.func_218275_a());
        persistent.func_74772_a("iceeramen_village_escort_path_request_tick", Math.max(0L, gameTime));
    }

    private static void clearEscortPathRequest(ShinobiNpcEntity.CustomEntity escort) {
        if (escort == null) return;
        CompoundNBT persistent = escort.getPersistentData();
        persistent.func_82580_o("iceeramen_village_escort_path_target");
        persistent.func_82580_o("iceeramen_village_escort_path_request_tick");
    }

    /**
     * The flag set here tells stopEscortMovement that the current motion was commanded by this
     * controller, even after the navigation path has finished.
     */
    private static void markEscortSteering(ShinobiNpcEntity.CustomEntity escort) {
        if (escort == null) return;
        escort.getPersistentData()
                .func_74757_a("iceeramen_village_escort_steering_active", true);
    }

    private static void stopEscortMovement(ShinobiNpcEntity.CustomEntity escort,
                                           boolean brakeHorizontalMotion) {
        if (escort == null) return;
        // Motion counts as controller-owned when steering was marked or a path is still running.
        CompoundNBT persistent = escort.getPersistentData();
        // The check is taken before the navigation is stopped, since stopping would make the path
        // count as finished.
        boolean controllerOwnedMotion =
                persistent.func_74767_n("iceeramen_village_escort_steering_active")
                        || !escort.func_70661_as().func_75500_f();
        escort.func_70661_as().func_75499_g();
        persistent.func_82580_o("iceeramen_village_escort_steering_active");
        // Only controller-owned motion has its move target set to the escort's own position at
        // speed 0 and its forward input zeroed, so motion not started here is left to its own
        // source.
        if (controllerOwnedMotion) {
            escort.func_70605_aq().func_75642_a(
                    escort.func_226277_ct_(), escort.func_226278_cu_(),
                    escort.func_226281_cx_(), 0.0D);
            escort.func_70659_e(0.0F);
            escort.func_191989_p(0.0F);
        }
        if (!brakeHorizontalMotion) return;
        Vector3d motion = escort.func_213322_ci();
        double horizontalSpeedSq = motion.field_72450_a * motion.field_72450_a
                + motion.field_72449_c * motion.field_72449_c;
        // Horizontal motion is braked only when it is non-negligible and either controller-owned
        // or no faster than 0.2 blocks per tick (0.04 squared); a faster push from elsewhere, such
        // as knockback at 0.3 blocks per tick, is kept.
        if (horizontalSpeedSq <= 1.0e-6D
                || (!controllerOwnedMotion && horizontalSpeedSq > 0.04D)) {
            return;
        }
        // Vertical motion is kept so falling and jumping continue, and the hurt-marked flag is set
        // so the changed velocity is sent to clients.
        escort.func_213293_j(0.0D, motion.field_72448_b, 0.0D);
        escort.field_70133_I = true;
    }

    /**
     * Wipes every guide-related key, including the steering flag and path request, while leaving
     * the climb and sample keys that clearEscortRecovery handles.
     */
    private static void clearEscortFollowState(ShinobiNpcEntity.CustomEntity escort) {
        if (escort == null) return;
        CompoundNBT persistent = escort.getPersistentData();
        persistent.func_82580_o("iceeramen_village_escort_guide");
        persistent.func_82580_o("iceeramen_village_escort_formation_slot");
        persistent.func_82580_o("iceeramen_village_escort_heading_active");
        persistent.func_82580_o("iceeramen_village_escort_heading_x");
        persistent.func_82580_o("iceeramen_village_escort_heading_z");
        persistent.func_82580_o("iceeramen_village_escort_steering_active");
        clearEscortPathRequest(escort);
    }

    private static void reconcileRetainedObjectiveRoster(ServerWorld world,
                                                         VillageMissionInstance instance,
                                                         VillageMissionDefinition.Objective objective,
                                                         ServerPlayerEntity leader) {
        if (world == null || instance == null || objective == null || leader == null) return;
        for (VillageMissionSpawnRoster.Requirement requirement
                : VillageMissionSpawnRoster.potentialRequirements(
                instance.definition, objective)) {
            // Only RETAINED_NPC requirements with a template known to the registry are handled;
            // actors that are dead or recorded as killed for this objective are never recovered.
            if (requirement.kind != VillageMissionSpawnRoster.Kind.RETAINED_NPC) continue;
            ShinobiNpcTemplate template =
                    ShinobiNpcTemplateRegistry.find(requirement.templateId);
            if (template == null) continue;
            VillageMissionInstance.MissionActorState state =
                    instance.actorState(requirement.key);
            if ((state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)
                    || instance.isActorKilled(objective.id, requirement.key)) {
                continue;
            }

            ShinobiNpcEntity.CustomEntity existing =
                    findActor(world, instance, requirement.key);
            // An existing actor is registered again rather than spawned, so a loaded entity is
            // bound to this instance and objective again.
            if (existing != null) {
                registerActor(
                        world,
                        instance,
                        existing,
                        objective.id,
                        requirement.key,
                        requirement.templateId,
                        requirement.role);
                continue;
            }

            state = instance.actorState(requirement.key, objective.id,
                    requirement.templateId, requirement.role);
            long gameTime = world.func_82737_E();
            // An ACTIVE state whose entity was not found is marked missing only once
            // missingReplacementReady allows it, which gives an unloaded or briefly lost actor
            // time to reappear before a replacement spawns.
            if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
                if (!missingReplacementReady(world, state, gameTime)) continue;
                VillageMissionMaterialization.markMissing(state, gameTime);
            }
            if (!VillageMissionMaterialization.canAttempt(
                    state, instance.isActorKilled(objective.id, requirement.key),
                    gameTime)) {
                continue;
            }

            BlockPos authored = retainedRecoveryAnchor(
                    world, instance, objective, state, leader);
            if (authored == null) continue;

            // Running out of materialization budget returns from the whole method, so the
            // remaining requirements wait for a later call instead of being skipped one by one.
            if (!claimMaterializationAttempt(world, instance)) return;
            // Health is captured before beginAttempt is called and reapplied to the new entity, so
            // a respawned retained actor does not come back at full health.
            float preservedHealth = state.health;
            VillageMissionMaterialization.beginAttempt(
                    state, gameTime,
                    20L);
            boolean hostile =
                    "hostile".equals(requirement.role);
            // floorMod keeps the index in 0..7 even for negative hash codes, and the same key
            // always gives the same index.
            int fallbackIndex = Math.floorMod(requirement.key.hashCode(), 8);
            ShinobiEncounterSpawner.MissionActorSpawnRequest request =
                    ShinobiEncounterSpawner.missionActorRequest(
                            world, leader, template,
                            VillageMissionDifficulty.effectiveNpcLevel(
                                    instance.definition, leader),
                            "village_mission_retained",
                            instance.instanceId, objective.id, requirement.key,
                            requirement.role, state.generation, hostile)
                            .withAuthoredPosition(authored)
                            .withLocalSearch(authored, 8)
                            .withFallbackIndex(fallbackIndex)
                            .withAttemptOrdinal(Math.max(1, state.spawnAttempts));
            BlockPos activationAnchor = currentObjectiveAnchor(
                    objective, instance.routeIndex, authored);
            // Participants are gathered around the current route point (or the recovery anchor
            // when the route is empty), and visibility and participant fallback are added only if
            // someone is inside the activation radius.
            List<ServerPlayerEntity> participants = activeParticipantsWithin(
                    world, instance, activationAnchor, objective.activationRadius);
            if (!participants.isEmpty()) {
                request.withVisibilityParticipants(participants, activationAnchor,
                        objective.activationRadius);
                request.withParticipantFallback(participants.get(0), activationAnchor,
                        objective.activationRadius, fallbackIndex);
            }
            ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult =
                    ShinobiEncounterSpawner.spawnMissionActorResult(request);
            ShinobiNpcEntity.CustomEntity spawned = spawnResult.getActor();
            // A failed spawn records the spawner's retry reason and adjusts the attempt, then
            // moves on to the next requirement.
            if (spawned == null) {
                VillageMissionMaterialization.rejectAttempt(
                        state, spawnResult.retryReason());
                adjustRejectedMaterializationAttempt(state, spawnResult, gameTime);
                continue;
            }
            if (preservedHealth > 0.0F) {
                // Health is capped at the new entity's maximum, so a saved value larger than the
                // template allows is cut down.
                spawned.func_70606_j(
                        Math.min(spawned.func_110138_aP(), preservedHealth));
            }
            registerActor(
                    world,
                    instance,
                    spawned,
                    objective.id,
                    requirement.key,
                    requirement.templateId,
                    requirement.role);
        }
    }

    private static BlockPos retainedRecoveryAnchor(ServerWorld world,
                                                   VillageMissionInstance instance,
                                                   VillageMissionDefinition.Objective objective,
                                                   VillageMissionInstance.MissionActorState state,
                                                   ServerPlayerEntity leader) {
        // The last saved actor position is used only when it was saved in this world's dimension
        // and all three coordinates are finite.
        String dimension = world.func_234923_W_().func_240901_a_().toString();
        if (dimension.equals(state.dimension)
                && Double.isFinite(state.x)
                && Double.isFinite(state.y)
                && Double.isFinite(state.z)) {
            return new BlockPos(state.x, state.y, state.z);
        }
        if (!objective.route.isEmpty()) {
            // The route index is clamped into range, so an index of 5 on a three-point route uses
            // point 2 and a negative index uses point 0.
            int index = Math.max(0, Math.min(instance.routeIndex, objective.route.size() - 1));
            VillageMissionDefinition.Point point = objective.route.get(index);
            if (sameDimension(world, point)) {
                return new BlockPos(point.x, point.y, point.z);
            }
        }
        // The leader's block position is the last fallback and counts only while the leader is in
        // this world and alive; otherwise null tells the caller to skip this requirement.
        return leader.field_70170_p == world && leader.func_70089_S() && !leader.field_70128_L
                ? leader.func_233580_cy_() : null;
    }

    /**
     * Uses the same clamping as retainedRecoveryAnchor; with no objective or an empty route the
     * given fallback is returned unchanged.
     */
    private static BlockPos currentObjectiveAnchor(VillageMissionDefinition.Objective objective,
                                                   int routeIndex,
                                                   BlockPos fallback) {
        if (objective == null || objective.route.isEmpty()) {
            return fallback;
        }
        VillageMissionDefinition.Point point =
                objective.route.get(Math.max(0, Math.min(routeIndex, objective.route.size() - 1)));
        return new BlockPos(point.x, point.y, point.z);
    }

    private static boolean tryEscortStepDown(ServerWorld world,
                                             ShinobiNpcEntity.CustomEntity escort,
                                             BlockPos target) {
        if (world == null || escort == null || target == null) return false;
        // Only targets more than 0.35 blocks below the escort's current Y count as a step down.
        if (target.func_177956_o() >= escort.func_226278_cu_() - 0.35D) return false;

        double directionX = (target.func_177958_n() + 0.5D) - escort.func_226277_ct_();
        double directionZ = (target.func_177952_p() + 0.5D) - escort.func_226281_cx_();
        double horizontal = Math.sqrt(directionX * directionX + directionZ * directionZ);
        // A target almost straight below (under 0.1 blocks away horizontally) has no usable
        // direction, so no step down is tried.
        if (horizontal < 0.1D) return false;
        directionX /= horizontal;
        directionZ /= horizontal;
        // The probe point lies 0.9 blocks ahead along the unit direction to the target's block
        // centre, at the escort's current height.
        BlockPos forward = new BlockPos(
                escort.func_226277_ct_() + directionX * 0.9D,
                escort.func_226278_cu_(),
                escort.func_226281_cx_() + directionZ * 0.9D);

        // Try safe landing spots one and two blocks below the step ahead.
        for (int drop = 1; drop <= 2; drop++) {
            BlockPos landing = forward.func_177979_c(drop);
            BlockPos safe = ShinobiEncounterSpawner.findSafeMissionPosition(world, landing, 0);
            if (safe == null) continue;
            double landingDistance = Math.sqrt(escort.func_70092_e(
                    safe.func_177958_n() + 0.5D,
                    safe.func_177956_o(),
                    safe.func_177952_p() + 0.5D));
            // The first landing for which a path starts wins; the escort then gets a small
            // horizontal push of 0.13 and a downward speed of at least 0.04 so it leaves the ledge
            // at once.
            if (startEscortPath(
                    escort, safe, escortMovementSpeed(landingDistance, true), false)) {
                Vector3d motion = escort.func_213322_ci();
                escort.func_213293_j(directionX * 0.13D,
                        Math.min(motion.field_72448_b, -0.04D), directionZ * 0.13D);
                escort.field_70133_I = true;
                return true;
            }
        }
        return false;
    }

    private static boolean nudgeEscortForward(ServerWorld world,
                                              ShinobiNpcEntity.CustomEntity escort,
                                              BlockPos anchor,
                                              double distance,
                                              double stoppingDistance) {
        // The advance leaves room for the stopping distance (at least 0.75) plus 0.5 and is capped
        // at 3 blocks; distance 6 with stopping distance 1 gives 3, while distance 2 gives 0.5 and
        // is refused.
        double advance = Math.min(3.0D, distance - Math.max(0.75D, stoppingDistance) - 0.5D);
        if (advance <= 0.5D || distance <= 0.01D) return false;
        double targetX = anchor.func_177958_n() + 0.5D;
        double targetY = anchor.func_177956_o();
        double targetZ = anchor.func_177952_p() + 0.5D;
        BlockPos requested = VillageMissionEscortNavigation.projectedStep(
                escort.func_226277_ct_(), escort.func_226278_cu_(), escort.func_226281_cx_(),
                targetX, targetY, targetZ, advance);
        // The requested feet Y is clamped against the escort's current block Y with a limit of 1,
        // and the resolved position is checked against the same limit.
        int currentFeetY = escort.func_233580_cy_().func_177956_o();
        requested = new BlockPos(
                requested.func_177958_n(),
                VillageMissionEscortNavigation.clampRecoveryFeetY(
                        currentFeetY, requested.func_177956_o(),
                        1),
                requested.func_177952_p());
        BlockPos safe = resolveEscortNavigationPosition(
                world, escort, requested, false,
                1,
                1);
        if (safe == null) return false;
        if (!VillageMissionEscortNavigation.isRecoveryHeightAllowed(
                currentFeetY, safe.func_177956_o(),
                1)) {
            return false;
        }
        double before = escort.func_70092_e(targetX, targetY, targetZ);
        double afterX = safe.func_177958_n() + 0.5D;
        double afterY = safe.func_177956_o();
        double afterZ = safe.func_177952_p() + 0.5D;
        double after = (afterX - targetX) * (afterX - targetX)
                + (afterY - targetY) * (afterY - targetY)
                + (afterZ - targetZ) * (afterZ - targetZ);
        // A nudge counts only if the safe spot brings the escort's squared distance to the anchor
        // down by more than 0.25; otherwise false is returned and nothing is started.
        if (after >= before - 0.25D) return false;
        double recoveryDistance = Math.sqrt(escort.func_70092_e(afterX, afterY, afterZ));
        if (startEscortPath(
                escort, safe, escortMovementSpeed(recoveryDistance, true), true)) {
            return true;
        }
        // When no path can be started to the safe spot, stepping down toward it is tried instead.
        return tryEscortStepDown(world, escort, safe);
    }

    private static void ensureEscortActor(ServerWorld world, VillageMissionSavedData data,
                                          VillageMissionInstance instance,
                                          VillageMissionDefinition.Objective objective,
                                          ServerPlayerEntity leader) {
        // An empty actor key falls back to "escort", and an existing state with a blank template
        // or role is filled in from the objective and the allied role.
        String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
        VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
        if (state == null) {
            state = instance.actorState(actorKey, objective.id, objective.templateId, "allied");
        } else {
            if (state.templateId.isEmpty()) state.templateId = objective.templateId;
            if (state.role.isEmpty()) state.role = "allied";
        }
        // A dead or killed escort fails the whole mission through resolve rather than being
        // respawned.
        if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD
                || instance.isActorKilled(objective.id, actorKey)) {
            resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
            return;
        }
        ShinobiNpcEntity.CustomEntity escort = findActor(world, instance, actorKey);
        if (escort != null) return;
        // An ACTIVE escort that is not found does not trigger initializeObjective here; only a
        // state that is not ACTIVE and has no entity re-runs objective setup for the leader.
        if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
            // An active escort that is not found here is left as it is.
            return;
        }
        initializeObjective(world, instance, leader);
    }

}
