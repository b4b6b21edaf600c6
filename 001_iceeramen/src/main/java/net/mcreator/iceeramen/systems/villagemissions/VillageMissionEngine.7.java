/*
 * Spawns village mission actors (hostile checkpoint attackers and the allied escort) by building
 * ShinobiEncounterSpawner requests, and steers the escort NPC toward its route anchors. Escort
 * steering first finds a reachable footing (a water surface, safe ground, or a shortened step
 * toward the target). It then starts a pathfinder path whose speed is capped on tricky terrain,
 * and falls back to lateral detours or chakra wall climbs. Detour target and expiry, climb expiry
 * and peak height, and a movement sample of position and path index live in the escort's
 * persistent NBT, so later ticks can measure progress against them.
 */
package net.mcreator.iceeramen.systems.villagemissions;
import java.util.List;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.pathfinding.Path;
import net.minecraft.pathfinding.PathPoint;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

/**
 * The helpers shown are all private and static, and the Y-offset table is the only shared field,
 * so any per-escort state lives on the entity's persistent data rather than here.
 */
public final class VillageMissionEngine {
    // Vertical offsets tried around a footing candidate, nearest heights first.
    private static final int[] ESCORT_NAVIGATION_Y_OFFSETS = {0, -1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6};

    /**
     * Picks the NPC level from the mission definition and owner. Escort objectives are handed to
     * the in-sight ambush spawner. Other objectives get an authored slot next to the anchor, a
     * local search radius of 8 around the anchor, and the attacker index as fallback index. The
     * per-actor attempt ordinal is also set on the request.
     */
    private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnCheckpointActorWithFallback(ServerWorld world, VillageMissionInstance instance,
                                                                            VillageMissionDefinition.Objective objective, ServerPlayerEntity owner,
                                                                            ShinobiNpcTemplate template, BlockPos authoredAnchor, int attackerIndex,
                                                                            boolean recoveryAttempt, List<ServerPlayerEntity> escortAmbushParticipants,
                                                                            String actorKey, int generation) {
        int level = VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner);
        // Escort ambushes ignore the fixed offset slots and are placed where an eligible
        // participant can see them, centred on the same anchor.
        if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
            return spawnEscortCheckpointActorInSight(world, instance, objective, owner, template, level, authoredAnchor,
                    attackerIndex, escortAmbushParticipants, actorKey, generation);
        }
        // The slot cycles every four attackers, e.g. attackerIndex 5 gives 5 % 4 = 1, so the
        // attacker is placed at (-3, 0, +1) from the anchor.
        BlockPos preferred = checkpointSpawnPosition(authoredAnchor, attackerIndex);
        ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(world, owner, template, level, "village_mission_route",
                instance.instanceId, objective.id, actorKey, "hostile", generation, true)
                .withAuthoredPosition(preferred).withLocalSearch(authoredAnchor, 8)
                .withFallbackIndex(attackerIndex).withAttemptOrdinal(spawnAttemptOrdinal(instance, actorKey));
        double activationRadius = objective.activationRadius;
        // Visibility and participant fallback are only added when someone is inside the activation
        // radius; otherwise the request relies on the authored slot and the local search alone.
        // The participant fallback uses the first player in list order.
        List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, authoredAnchor, activationRadius);
        if (!participants.isEmpty()) {
            request.withVisibilityParticipants(participants, authoredAnchor, activationRadius);
            request.withParticipantFallback(participants.get(0), authoredAnchor, activationRadius, attackerIndex);
        }
        return ShinobiEncounterSpawner.spawnMissionActorResult(request);
    }

    /**
     * Spawns an escort ambush attacker in sight of one participant. When the caller passes no
     * participant list, the escort is looked up and eligible players near it and the checkpoint
     * are gathered. An empty result yields a deferred outcome instead of a spawn.
     */
    private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnEscortCheckpointActorInSight(ServerWorld world, VillageMissionInstance instance,
                                                                             VillageMissionDefinition.Objective objective, ServerPlayerEntity owner,
                                                                             ShinobiNpcTemplate template, int level, BlockPos checkpointAnchor,
                                                                             int attackerIndex, List<ServerPlayerEntity> preferredParticipants,
                                                                             String actorKey, int generation) {
        List<ServerPlayerEntity> participants = preferredParticipants;
        if (participants == null) {
            // An empty objective actor key means the escort is stored under the key "escort".
            String escortKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
            ShinobiNpcEntity.CustomEntity escort = findActor(world, instance, escortKey);
            participants = eligibleEscortAmbushParticipants(world, instance, escort, checkpointAnchor,
                    Math.max(18.0D, objective.activationRadius));
        }
        // Deferral, not rejection, is returned so the spawn can be tried again once a participant
        // becomes eligible.
        if (participants == null || participants.isEmpty()) {
            return ShinobiEncounterSpawner.deferredMissionActor(ShinobiEncounterSpawner.MissionActorPlacementOutcome.DEFERRED_NO_VISIBLE_POSITION,
                    "no_eligible_visible_participant");
        }
        ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(world, owner, template, level, "village_mission_route",
                instance.instanceId, objective.id, actorKey, "hostile", generation, true)
                .withFallbackIndex(attackerIndex).withAttemptOrdinal(spawnAttemptOrdinal(instance, actorKey));
        // The sight radius never drops below 18, e.g. an activation radius of 10 becomes 18 while
        // 24 stays 24; the same floor is used when gathering participants above.
        request.withVisibilityParticipants(participants, checkpointAnchor, Math.max(18.0D, objective.activationRadius));
        // Rotates the chosen player with the attempt ordinal, and floorMod keeps the index in
        // range. With 3 participants, ordinal 1 picks index 0, ordinal 2 picks 1, ordinal 4 wraps
        // to 0, and ordinal 0 gives floorMod(-1, 3) = 2.
        int participantIndex = Math.floorMod(spawnAttemptOrdinal(instance, actorKey) - 1, participants.size());
        ServerPlayerEntity participant = participants.get(participantIndex);
        return ShinobiEncounterSpawner.spawnMissionAmbushActorInSightResult(request, participant);
    }

    /**
     * Spawns the allied escort at the route start. A missing start, or one in another dimension,
     * is rejected outright. Otherwise the request searches 8 blocks around the authored point with
     * fallback index 0, and nearby participants are added for visibility and as fallback.
     */
    private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnEscortActorWithFallback(ServerWorld world, VillageMissionInstance instance,
                                                                VillageMissionDefinition.Objective objective, ServerPlayerEntity owner,
                                                                ShinobiNpcTemplate template, VillageMissionDefinition.Point routeStart,
                                                                String actorKey, int generation) {
        // The null test must come first because sameDimension reads the point.
        if (routeStart == null || !sameDimension(world, routeStart)) {
            return ShinobiEncounterSpawner.rejectedMissionActorRequirement("invalid_escort_route_start");
        }
        int level = VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner);
        BlockPos authored = new BlockPos(routeStart.x, routeStart.y, routeStart.z);
        ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(world, owner, template, level, "village_mission_escort",
                instance.instanceId, objective.id, actorKey, "allied", generation, false)
                .withAuthoredPosition(authored).withLocalSearch(authored, 8)
                .withFallbackIndex(0).withAttemptOrdinal(spawnAttemptOrdinal(instance, actorKey));
        List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, authored, objective.activationRadius);
        if (!participants.isEmpty()) {
            request.withVisibilityParticipants(participants, authored, objective.activationRadius);
            request.withParticipantFallback(participants.get(0), authored, objective.activationRadius, 0);
        }
        return ShinobiEncounterSpawner.spawnMissionActorResult(request);
    }

    /**
     * Returns one of four fixed horizontal slots around the anchor at the anchor's own height. For
     * example, attackerIndex 6 maps to slot 2, offset (1, 0, 3).
     */
    private static BlockPos checkpointSpawnPosition(BlockPos anchor, int attackerIndex) {
        int[][] offsets = {{3, 0}, {-3, 1}, {1, 3}, {-1, -3}};
        int[] offset = offsets[attackerIndex % offsets.length];
        return anchor.func_177982_a(offset[0], 0, offset[1]);
    }

    /**
     * Resolves a route point to a safe position within 2 blocks, but only when the point's chunk
     * is fully available. Otherwise null is passed, and selectRouteAnchor decides between the
     * authored point and the resolved one.
     */
    private static BlockPos escortRouteAnchor(ServerWorld world, VillageMissionDefinition.Point point) {
        BlockPos authored = new BlockPos(point.x, point.y, point.z);
        BlockPos resolved = VillageMissionChunkSafety.isFullChunkAvailable(world, authored)
                ? ShinobiEncounterSpawner.findSafeMissionPosition(world, authored, 2)
                : null;
        return VillageMissionEscortNavigation.selectRouteAnchor(authored, resolved);
    }

    /**
     * Chooses the next position the escort should walk to. Within 32 blocks of a loaded anchor it
     * first tries the anchor column with a 6-block vertical search, then the ring footing search.
     * Failing that, it projects a shortened step from the escort toward the anchor's block centre.
     * It returns null when every attempt fails.
     */
    private static BlockPos escortSubtarget(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, BlockPos anchor) {
        double targetX = anchor.func_177958_n() + 0.5D;
        double targetY = anchor.func_177956_o();
        double targetZ = anchor.func_177952_p() + 0.5D;
        double targetDistance = Math.sqrt(escort.func_70092_e(targetX, targetY, targetZ));
        // Far or unloaded anchors skip direct resolution so that the escort only targets terrain
        // that is close and fully loaded.
        if (targetDistance <= 32.0D
                && VillageMissionChunkSafety.isFullChunkAvailable(world, anchor)) {
            BlockPos resolved = resolveEscortNavigationPosition(world, escort, anchor, true, 6, 0);
            if (resolved != null) {
                return resolved;
            }
            resolved = escortNavigationFooting(world, escort, anchor);
            if (resolved != null) {
                return resolved;
            }
        }
        // Step lengths tried are 7, 3.5 and 1.75 blocks, each resolved with the same 6-block
        // vertical search.
        double maximumDistance = 7.0D;
        for (int attempt = 0; attempt < 3; attempt++) {
            BlockPos requested = VillageMissionEscortNavigation.projectedStep(escort.func_226277_ct_(), escort.func_226278_cu_(), escort.func_226281_cx_(),
                    targetX, targetY, targetZ, maximumDistance);
            BlockPos resolved = resolveEscortNavigationPosition(world, escort, requested, true, 6, 0);
            if (resolved != null) {
                return resolved;
            }
            maximumDistance *= 0.5D;
        }
        return null;
    }

    /**
     * Searches square rings of radius 0, 1 and 2 around the requested block and tries every
     * vertical offset in each column. Each candidate tries a water surface first, then a safe
     * position at the candidate, then one from the adjacent start. The first hit wins, and the
     * search covers at most 25 columns × 13 heights.
     */
    private static BlockPos escortNavigationFooting(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, BlockPos requested) {
        if (world == null || escort == null || requested == null) {
            return null;
        }
        for (int ring = 0; ring <= 2; ring++) {
            for (int offsetX = -ring; offsetX <= ring; offsetX++) {
                for (int offsetZ = -ring; offsetZ <= ring; offsetZ++) {
                    // Only the perimeter of each ring is visited because smaller rings already
                    // covered the interior, e.g. at ring 2 offset (1, -1) is skipped but (2, -1)
                    // is tried.
                    if (ring > 0 && Math.abs(offsetX) != ring && Math.abs(offsetZ) != ring) {
                        continue;
                    }
                    for (int offsetY : ESCORT_NAVIGATION_Y_OFFSETS) {
                        BlockPos candidate = requested.func_177982_a(offsetX, offsetY, offsetZ);
                        // Candidates in chunks that are not fully available are skipped, so the
                        // search does not touch terrain that has not finished loading.
                        if (!VillageMissionChunkSafety.isFullChunkAvailable(world, candidate)) {
                            continue;
                        }
                        // A walkable water surface is preferred over ground at the same candidate,
                        // so the escort can cross water with chakra walking.
                        BlockPos waterSurface = ChakraWaterWalkSystem.findNpcWaterSurfaceFeetPosition(escort, candidate);
                        if (waterSurface != null) {
                            return waterSurface;
                        }
                        BlockPos safe = ShinobiEncounterSpawner.findSafeMissionPosition(world, candidate, 0);
                        if (safe != null) {
                            return safe;
                        }
                        safe = ShinobiEncounterSpawner.findSafeMissionPosition(world, candidate.func_177984_a(), 0);
                        if (safe != null) {
                            return safe;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Keeps the projected X and Z and lets firstResolvedFeetY pick candidate heights from the
     * escort's current feet Y, the projected Y and the vertical search range. Each height tries a
     * water surface (when allowed) and then a safe position within horizontalSearch. The first
     * non-null position is returned.
     */
    private static BlockPos resolveEscortNavigationPosition(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, BlockPos projected,
                                                            boolean allowWater, int verticalSearch, int horizontalSearch) {
        int currentFeetY = escort.func_233580_cy_().func_177956_o();
        return VillageMissionEscortNavigation.firstResolvedFeetY(currentFeetY, projected.func_177956_o(),
                verticalSearch, candidateY -> {
                    BlockPos candidate = new BlockPos(projected.func_177958_n(), candidateY, projected.func_177952_p());
                    if (allowWater) {
                        BlockPos waterSurface = ChakraWaterWalkSystem.findNpcWaterSurfaceFeetPosition(escort, candidate);
                        if (waterSurface != null) {
                            return waterSurface;
                        }
                    }
                    return ShinobiEncounterSpawner.findSafeMissionPosition(world, candidate, horizontalSearch);
                });
    }

    /**
     * Builds a path to the target and hands it to the navigator only if it is usable. A path
     * counts as usable when its own flag says so, or, with allowUsefulPartial, when
     * isUsefulPartialPath judges that its endpoint gets close enough compared with the current
     * distance and path length. It returns whether the navigator accepted the path.
     */
    private static boolean startEscortPath(ShinobiNpcEntity.CustomEntity escort, BlockPos target, double speed,
                                           boolean allowUsefulPartial) {
        if (escort == null || target == null) {
            return false;
        }
        Path path = escort.func_70661_as().func_179680_a(target, 1);
        if (path == null) {
            return false;
        }
        boolean usable = path.func_224771_h();
        if (!usable && allowUsefulPartial) {
            PathPoint endpoint = path.func_75870_c();
            if (endpoint != null) {
                double currentDistanceSq = escort.func_70092_e(target.func_177958_n() + 0.5D,
                        target.func_177956_o(), target.func_177952_p() + 0.5D);
                // Endpoint offsets are measured from the target's block centre in X and Z but from
                // the raw target Y, matching how the current distance is measured.
                double endpointX = endpoint.field_75839_a + 0.5D - (target.func_177958_n() + 0.5D);
                double endpointY = endpoint.field_75837_b - target.func_177956_o();
                double endpointZ = endpoint.field_75838_c + 0.5D - (target.func_177952_p() + 0.5D);
                usable = VillageMissionEscortNavigation.isUsefulPartialPath(currentDistanceSq,
                        endpointX * endpointX + endpointY * endpointY + endpointZ * endpointZ, path.func_75874_d());
            }
        }
        // On precise terrain speed is capped at 1.35, e.g. a requested 2.0 runs at 1.35. The floor
        // below keeps any accepted speed at least 0.1.
        double acceptedSpeed = escortPathNeedsPrecision(escort, path) ? Math.min(speed, 1.35D) : speed;
        // Short-circuiting means an unusable path is never given to the navigator.
        boolean accepted = usable && escort.func_70661_as().func_75484_a(path, Math.max(0.1D, acceptedSpeed));
        if (accepted) {
            // Resetting the movement sample here makes later stall checks measure from the start
            // of this path rather than from an older baseline.
            storeEscortMovementSample(escort, path.func_75873_e());
            markEscortSteering(escort);
        }
        return accepted;
    }

    /**
     * Caps the adaptive multiplier from the escort navigation helper at 2.5.
     */
    private static double escortMovementSpeed(double followDistance, boolean precisionTraversal) {
        return Math.min(2.5D,
                VillageMissionEscortNavigation.adaptiveMovementMultiplier(followDistance, precisionTraversal));
    }

    /**
     * Uses the same 1.35 ceiling that startEscortPath applies to precise paths, for climbs and
     * other special moves.
     */
    private static double escortSpecialTraversalSpeed(double followDistance) {
        return Math.min(1.35D, escortMovementSpeed(followDistance, true));
    }

    /**
     * Reports whether the current stretch of path needs slower movement. That is the case when the
     * flag in field_70123_F is set, when the current node's height differs from the escort's block
     * height, or when the next node changes height. It is also the case when the path turns at the
     * current node, or when the following step changes height or turns. Null or finished paths
     * report false.
     */
    private static boolean escortPathNeedsPrecision(ShinobiNpcEntity.CustomEntity escort, Path path) {
        if (escort == null || path == null || path.func_75879_b()) {
            return false;
        }
        if (escort.field_70123_F) {
            return true;
        }
        int index = path.func_75873_e();
        // The current index can be outside the node list, and reading it would throw, so such
        // paths are treated as not needing precision.
        if (index < 0 || index >= path.func_75874_d()) {
            return false;
        }
        PathPoint current = path.func_75877_a(index);
        if (Math.abs(current.field_75837_b - escort.func_233580_cy_().func_177956_o()) > 0) {
            return true;
        }
        PathPoint next = index + 1 < path.func_75874_d() ? path.func_75877_a(index + 1) : null;
        if (next != null && next.field_75837_b != current.field_75837_b) {
            return true;
        }
        PathPoint previous = index > 0 ? path.func_75877_a(index - 1) : null;
        // A turn at the current node needs both neighbours, so the first node is only judged by
        // the look-ahead below.
        if (previous != null && next != null && escortPathTurns(previous, current, next)) {
            return true;
        }
        PathPoint afterNext = index + 2 < path.func_75874_d() ? path.func_75877_a(index + 2) : null;
        // Looks two nodes ahead so the escort slows before reaching a step or corner rather than
        // on it.
        return next != null && afterNext != null
                && (afterNext.field_75837_b != next.field_75837_b || escortPathTurns(current, next, afterNext));
    }

    // True when the horizontal heading between the two path segments changes noticeably.
    private static boolean escortPathTurns(PathPoint previous, PathPoint current, PathPoint next) {
        // Compares the dot product with 0.8 times the product of lengths, so headings differing by
        // more than about 37 degrees count. For example, (1, 0) then (1, 1) gives dot 1 against
        // 0.8 × √2 ≈ 1.13 and turns, while (2, 0) then (3, 0) gives 6 against 4.8 and does not.
        double firstX = current.field_75839_a - previous.field_75839_a;
        double firstZ = current.field_75838_c - previous.field_75838_c;
        double secondX = next.field_75839_a - current.field_75839_a;
        double secondZ = next.field_75838_c - current.field_75838_c;
        double firstLengthSq = firstX * firstX + firstZ * firstZ;
        double secondLengthSq = secondX * secondX + secondZ * secondZ;
        // A zero-length segment, such as duplicate nodes, has no heading and so is never a turn.
        if (firstLengthSq < 1.0E-6D || secondLengthSq < 1.0E-6D) {
            return false;
        }
        double dot = firstX * secondX + firstZ * secondZ;
        return dot < Math.sqrt(firstLengthSq * secondLengthSq) * 0.8D;
    }

    /**
     * Tries lateral detour points generated around the line from the escort to the route anchor.
     * Each loaded candidate is resolved with a 3-block vertical search. Water targets are accepted
     * directly, and other targets only if a full (non-partial) path starts at precision speed. The
     * first accepted point is stored with an expiry 120 ticks after gameTime.
     */
    private static BlockPos startEscortDetour(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, BlockPos routeAnchor,
                                              long gameTime) {
        if (world == null || escort == null || routeAnchor == null) {
            return null;
        }
        BlockPos[] candidates = VillageMissionEscortNavigation.lateralDetourCandidates(
                escort.func_226277_ct_(), escort.func_226278_cu_(), escort.func_226281_cx_(),
                routeAnchor.func_177958_n() + 0.5D, routeAnchor.func_177952_p() + 0.5D,
                2.5D,
                3.5D,
                6.0D);
        BlockPos detour = VillageMissionEscortNavigation.firstResolvedDetour(candidates, requested -> {
            if (!VillageMissionChunkSafety.isFullChunkAvailable(world, requested)) {
                return null;
            }
            BlockPos resolved = resolveEscortNavigationPosition(world, escort, requested, true,
                    3, 0);
            if (resolved == null) {
                return null;
            }
            boolean waterTarget = ChakraWaterWalkSystem.findNpcWaterSurfaceFeetPosition(escort, resolved) != null;
            double detourDistance = Math.sqrt(escort.func_70092_e(resolved.func_177958_n() + 0.5D,
                    resolved.func_177956_o(), resolved.func_177952_p() + 0.5D));
            // Because the || binds before the ?:, a water target is returned without starting a
            // path here, while a ground target must get a path to be accepted.
            return waterTarget
                    || startEscortPath(escort, resolved,
                    escortMovementSpeed(detourDistance, true), false)
                    ? resolved : null;
        });
        if (detour != null) {
            storeEscortDetour(escort, detour, gameTime + 120L);
        }
        return detour;
    }

    /**
     * Asks the climb system to start a wall climb toward the target at the special-traversal
     * speed. On success it records a climb expiry 160 ticks ahead, the current height as peak and
     * now as the last upward tick. The movement sample uses path index -1 because the climb does
     * not follow a path.
     */
    private static boolean startEscortWallClimb(ShinobiNpcEntity.CustomEntity escort, double targetX, double targetY,
                                                double targetZ, long gameTime) {
        double targetDistance = Math.sqrt(escort.func_70092_e(targetX, targetY, targetZ));
        boolean started = ChakraClimbSystem.prioritizeNpcRouteWallClimbTowardPosition(escort,
                targetX, targetY, targetZ, escortSpecialTraversalSpeed(targetDistance));
        if (started) {
            escort.getPersistentData().func_74772_a("iceeramen_village_escort_climb_expires",
                    gameTime + 160L);
            escort.getPersistentData().func_74780_a("iceeramen_village_escort_climb_max_y", escort.func_226278_cu_());
            escort.getPersistentData().func_74772_a("iceeramen_village_escort_climb_last_upward_tick", gameTime);
            storeEscortMovementSample(escort, -1);
            markEscortSteering(escort);
        }
        return started;
    }

    /**
     * Treats the climb as progressing if a new peak was set within the last 40 ticks. The peak
     * only rises after at least 0.35 blocks of gain: with a peak of 64.0, a height of 64.3 changes
     * nothing, but 64.4 resets both peak and tick. Without a stored upward tick the result is
     * false.
     */
    private static boolean hasRecentEscortClimbProgress(ShinobiNpcEntity.CustomEntity escort, long gameTime) {
        CompoundNBT data = escort.getPersistentData();
        double maximumY = data.func_74764_b("iceeramen_village_escort_climb_max_y")
                ? data.func_74769_h("iceeramen_village_escort_climb_max_y")
                : escort.func_226278_cu_();
        if (escort.func_226278_cu_() >= maximumY + 0.35D) {
            data.func_74780_a("iceeramen_village_escort_climb_max_y", escort.func_226278_cu_());
            data.func_74772_a("iceeramen_village_escort_climb_last_upward_tick", gameTime);
        }
        return data.func_74764_b("iceeramen_village_escort_climb_last_upward_tick")
                && gameTime - data.func_74763_f("iceeramen_village_escort_climb_last_upward_tick") <= 40L;
    }

    /**
     * Marks a detour active, stores its target packed as a long with its expiry, and rebases the
     * movement sample on the current path index, or -1 when there is no path.
     */
    private static void storeEscortDetour(ShinobiNpcEntity.CustomEntity escort, BlockPos target, long expiresAt) {
        if (escort == null || target == null) {
            return;
        }
        CompoundNBT data = escort.getPersistentData();
        data.func_74757_a("iceeramen_village_escort_detour_active", true);
        data.func_74772_a("iceeramen_village_escort_detour_target", target.func_218275_a());
        data.func_74772_a("iceeramen_village_escort_detour_expires", expiresAt);
        Path path = escort.func_70661_as().func_75505_d();
        storeEscortMovementSample(escort, path == null ? -1 : path.func_75873_e());
    }

    /**
     * Returns the stored detour target if one is active, without comparing its expiry.
     */
    private static BlockPos storedEscortDetour(ShinobiNpcEntity.CustomEntity escort) {
        if (escort == null) {
            return null;
        }
        CompoundNBT data = escort.getPersistentData();
        if (!data.func_74767_n("iceeramen_village_escort_detour_active")) {
            return null;
        }
        // A flag without its target or expiry is inconsistent, so the partial state is cleared and
        // no detour is reported.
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

    /**
     * Removes only the three detour keys, so the movement sample keeps its baseline.
     */
    private static void clearEscortDetour(ShinobiNpcEntity.CustomEntity escort) {
        if (escort == null) {
            return;
        }
        CompoundNBT data = escort.getPersistentData();
        data.func_82580_o("iceeramen_village_escort_detour_active");
        data.func_82580_o("iceeramen_village_escort_detour_target");
        data.func_82580_o("iceeramen_village_escort_detour_expires");
    }

    /**
     * Returns whether the escort moved meaningfully since the stored sample. The first call only
     * seeds the sample and reports false. Because the sample is rebased only when progress is
     * found, slow creep keeps adding up against the old baseline until it passes a threshold.
     */
    private static boolean recordEscortMovementProgress(ShinobiNpcEntity.CustomEntity escort, BlockPos movementTarget,
                                                        boolean wallClimbing) {
        CompoundNBT data = escort.getPersistentData();
        Path path = escort.func_70661_as().func_75505_d();
        int pathIndex = path == null ? -1 : path.func_75873_e();
        if (!data.func_74767_n("iceeramen_village_escort_sample_active")) {
            storeEscortMovementSample(escort, pathIndex);
            return false;
        }
        double dx = escort.func_226277_ct_() - data.func_74769_h("iceeramen_village_escort_sample_x");
        double dy = escort.func_226278_cu_() - data.func_74769_h("iceeramen_village_escort_sample_y");
        double dz = escort.func_226281_cx_() - data.func_74769_h("iceeramen_village_escort_sample_z");
        double displacementSq = dx * dx + dy * dy + dz * dz;
        // While climbing, a rise of at least 0.5 blocks counts, e.g. dy 0.6 passes but dy -0.6 or
        // 0.4 does not.
        boolean climbedUp = wallClimbing && dy * dy >= 0.25D
                && dy > 0.0D;
        // madePathProgress compares the stored and current path indices together with the squared
        // displacement against 0.25, which is 0.5 blocks.
        boolean pathProgress = VillageMissionEscortNavigation.madePathProgress(
                data.func_74762_e("iceeramen_village_escort_sample_path_index"), pathIndex,
                displacementSq, 0.25D);
        boolean approachProgress = false;
        if (movementTarget != null) {
            double targetX = movementTarget.func_177958_n() + 0.5D;
            double targetY = movementTarget.func_177956_o();
            double targetZ = movementTarget.func_177952_p() + 0.5D;
            // Squared distances from the sample and from the current position to the target's
            // block centre let madeNetApproachProgress decide whether the escort actually got
            // closer.
            double previousX = data.func_74769_h("iceeramen_village_escort_sample_x") - targetX;
            double previousY = data.func_74769_h("iceeramen_village_escort_sample_y") - targetY;
            double previousZ = data.func_74769_h("iceeramen_village_escort_sample_z") - targetZ;
            double currentX = escort.func_226277_ct_() - targetX;
            double currentY = escort.func_226278_cu_() - targetY;
            double currentZ = escort.func_226281_cx_() - targetZ;
            approachProgress = VillageMissionEscortNavigation.madeNetApproachProgress(
                    displacementSq,
                    previousX * previousX + previousY * previousY + previousZ * previousZ,
                    currentX * currentX + currentY * currentY + currentZ * currentZ,
                    0.25D,
                    0.2D);
        }
        boolean progressed = climbedUp || pathProgress || approachProgress;
        if (progressed) {
            storeEscortMovementSample(escort, pathIndex);
        }
        return progressed;
    }

    /**
     * Overwrites the baseline with the current position and path index, where -1 stands for no
     * path, and marks the sample active for recordEscortMovementProgress.
     */
    private static void storeEscortMovementSample(ShinobiNpcEntity.CustomEntity escort, int pathIndex) {
        CompoundNBT data = escort.getPersistentData();
        data.func_74757_a("iceeramen_village_escort_sample_active", true);
        data.func_74780_a("iceeramen_village_escort_sample_x", escort.func_226277_ct_());
        data.func_74780_a("iceeramen_village_escort_sample_y", escort.func_226278_cu_());
        data.func_74780_a("iceeramen_village_escort_sample_z", escort.func_226281_cx_());
        data.func_74768_a("iceeramen_village_escort_sample_path_index", pathIndex);
    }

}
