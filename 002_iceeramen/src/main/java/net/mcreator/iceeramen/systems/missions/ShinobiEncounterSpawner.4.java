package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionChunkSafety;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiEncounterSpawner {
    /**
     * The map is access-ordered, so even get() reorders it. Every access, including reads, must
     * hold the lock on the map itself.
     */
    private static final Map<String, MissionTerrainSearchState> MISSION_TERRAIN_SEARCHES = new LinkedHashMap<String, MissionTerrainSearchState>(32, 0.75f, true);

    public enum MissionActorPlacementOutcome {
        PLACED,
        DEFERRED_SCHEDULER,
        DEFERRED_ADMISSION_REJECTED,
        DEFERRED_CHUNK_UNAVAILABLE,
        DEFERRED_NO_SAFE_POSITION,
        DEFERRED_NO_VISIBLE_POSITION,
        REJECTED_INVALID_REQUIREMENT
    }

    public static final class MissionActorSpawnResult {
        private final MissionActorPlacementOutcome outcome;
        private final ShinobiNpcEntity.CustomEntity actor;
        private final String detail;

        private MissionActorSpawnResult(MissionActorPlacementOutcome outcome,
                                        ShinobiNpcEntity.CustomEntity actor,
                                        String detail) {
            this.outcome = outcome;
            this.actor = actor;
            this.detail = detail == null ? "" : detail;
        }

        public MissionActorPlacementOutcome getOutcome() {
            return this.outcome;
        }

        public ShinobiNpcEntity.CustomEntity getActor() {
            return this.actor;
        }

        /**
         * PLACED alone is not enough; a null actor never counts as placed.
         */
        public boolean isPlaced() {
            return this.outcome == MissionActorPlacementOutcome.PLACED && this.actor != null;
        }

        /**
         * Falls back to the outcome name; Locale.ROOT keeps the result independent of the default
         * locale, for example "deferred_scheduler".
         */
        public String retryReason() {
            return this.detail.isEmpty() ? this.outcome.name().toLowerCase(Locale.ROOT) : this.detail;
        }
    }

    /**
     * Returns the angle in [0, π] between the direction from the observer to the block centre and
     * preferredAngle. Wrapping through atan2(sin, cos) handles the seam: angles 3.0 and -3.0
     * differ by 6.0 raw but by about 0.283 here.
     */
    private static double ambushAngularDistance(ServerPlayerEntity observer,
                                                BlockPos position,
                                                double preferredAngle) {
        double x = position.func_177958_n() + 0.5D - observer.func_226277_ct_();
        double z = position.func_177952_p() + 0.5D - observer.func_226281_cx_();
        double difference = Math.atan2(z, x) - preferredAngle;
        return Math.abs(Math.atan2(Math.sin(difference), Math.cos(difference)));
    }

    private static ShinobiNpcEntity.CustomEntity trySpawnMissionAmbushActorAt(ServerWorld world,
                                                                              ServerPlayerEntity owner,
                                                                              ServerPlayerEntity observer,
                                                                              ShinobiNpcTemplate template,
                                                                              int level,
                                                                              String encounterType,
                                                                              BlockPos position) {
        if (position == null || !isMissionSpawnPosSafe(world, position))
            return null;
        ShinobiNpcEntity.CustomEntity npc = createMissionActorEntity(world, template);
        if (npc == null)
            return null;
        npc.configure(template, level, owner, encounterType);
        npc.func_110163_bv();
        npc.func_70624_b(observer);
        boolean placed = ShinobiNpcSpawnSafety.placeForSpawn(world, npc, position, true, true);
        if (!placed || !world.func_226669_j_(npc) || !hasAmbushLineOfSight(world, observer, npc))
            return null;
        if (!world.func_217376_c(npc))
            return null;
        // After func_217376_c everything is checked again, since the entity's block may differ
        // from the requested position. An entity that fails is removed with func_70106_y.
        if (!npc.func_70089_S()
                || npc.field_70128_L
                || !isMissionSpawnPosSafe(world, npc.func_233580_cy_())
                || !world.func_226669_j_(npc)
                || !hasAmbushLineOfSight(world, observer, npc)) {
            npc.func_70106_y();
            return null;
        }
        return npc;
    }

    private static boolean hasAmbushLineOfSight(ServerWorld world,
                                                ServerPlayerEntity observer,
                                                ShinobiNpcEntity.CustomEntity npc) {
        return hasMissionLineOfSight(world, observer, npc);
    }

    private static boolean hasMissionLineOfSight(ServerWorld world,
                                                 ServerPlayerEntity observer,
                                                 ShinobiNpcEntity.CustomEntity npc) {
        return missionLineOfSightStatus(world, observer, npc) == MissionVisibilityStatus.VISIBLE;
    }

    private enum MissionVisibilityStatus {
        VISIBLE,
        BLOCKED,
        CHUNK_UNAVAILABLE,
        BUDGET_EXHAUSTED
    }

    /**
     * A VISIBLE proof keeps the observer, eye point, target and bounds so admission can be
     * revalidated; any other status carries nulls.
     */
    private static final class MissionVisibilityProof {
        private final MissionVisibilityStatus status;
        private final ServerPlayerEntity observer;
        private final Vector3d start;
        private final Vector3d target;
        private final AxisAlignedBB bounds;

        private MissionVisibilityProof(MissionVisibilityStatus status,
                                       ServerPlayerEntity observer,
                                       Vector3d start,
                                       Vector3d target,
                                       AxisAlignedBB bounds) {
            this.status = status;
            this.observer = observer;
            this.start = start;
            this.target = target;
            this.bounds = bounds;
        }
    }

    private static MissionVisibilityStatus missionLineOfSightStatus(ServerWorld world,
                                                                    ServerPlayerEntity observer,
                                                                    ShinobiNpcEntity.CustomEntity npc) {
        return missionLineOfSightProof(world, observer, npc, false, null).status;
    }

    /**
     * Every target ray claims one unit of work before it is traced. With reservePostAdmissionRay
     * set, a clear ray also claims a second unit for the check after admission; if that claim
     * fails, the result is BUDGET_EXHAUSTED even though a clear ray was found.
     */
    private static MissionVisibilityProof missionLineOfSightProof(ServerWorld world,
                                                                  ServerPlayerEntity observer,
                                                                  ShinobiNpcEntity.CustomEntity npc,
                                                                  boolean reservePostAdmissionRay,
                                                                  @Nullable MissionActorSpawnRequest request) {
        // Every failed observer or argument check reports BLOCKED rather than CHUNK_UNAVAILABLE.
        if (world == null
                || observer == null
                || npc == null
                || observer.field_70170_p != world
                || observer.field_70128_L
                || !observer.func_70089_S()
                || observer.func_175149_v())
            return missionVisibilityStatus(MissionVisibilityStatus.BLOCKED);
        Vector3d observerEye = observer.func_174824_e(1.0F);
        AxisAlignedBB finalBounds = npc.func_174813_aQ();
        List<Vector3d> targets = missionVisibilityTargets(finalBounds);
        boolean chunkUnavailable = false;
        // The first clear ray wins, so the torso is tried first. Rays through unloaded chunks are
        // skipped, and CHUNK_UNAVAILABLE is reported only when no ray was clear and at least one
        // was skipped. Budget exhaustion stops the loop at once.
        for (Vector3d target : targets) {
            if (claimMissionRayWork(request, world, 1) <= 0)
                return missionVisibilityStatus(MissionVisibilityStatus.BUDGET_EXHAUSTED);
            if (!areMissionRayChunksAvailable(world, observerEye, target)) {
                chunkUnavailable = true;
                continue;
            }
            if (isClearMissionRay(world, observer, observerEye, target)) {
                if (reservePostAdmissionRay && claimMissionRayWork(request, world, 1) <= 0)
                    return missionVisibilityStatus(MissionVisibilityStatus.BUDGET_EXHAUSTED);
                return new MissionVisibilityProof(
                        MissionVisibilityStatus.VISIBLE,
                        observer,
                        observerEye,
                        target,
                        finalBounds);
            }
        }
        return missionVisibilityStatus(chunkUnavailable
                ? MissionVisibilityStatus.CHUNK_UNAVAILABLE
                : MissionVisibilityStatus.BLOCKED);
    }

    private static MissionVisibilityProof missionVisibilityStatus(MissionVisibilityStatus status) {
        return new MissionVisibilityProof(status, null, null, null, null);
    }

    /**
     * Returns the points on an actor's bounds that are tested for line of
     * sight: torso, upper body, head and both sides of the upper body.
     */
    static List<Vector3d> missionVisibilityTargets(AxisAlignedBB bounds) {
        List<Vector3d> targets = new ArrayList<Vector3d>();
        if (bounds == null)
            return targets;
        double centerX = (bounds.field_72340_a + bounds.field_72336_d) * 0.5D;
        double centerZ = (bounds.field_72339_c + bounds.field_72334_f) * 0.5D;
        double height = Math.max(0.1D, bounds.field_72337_e - bounds.field_72338_b);
        double torsoY = bounds.field_72338_b + height * 0.5D;
        double upperY = bounds.field_72338_b + height * 0.74D;
        double headY = bounds.field_72338_b + height * 0.90D;
        double lateral = Math.max(0.0D, (bounds.field_72336_d - bounds.field_72340_a) * 0.30D);
        targets.add(new Vector3d(centerX, torsoY, centerZ));
        targets.add(new Vector3d(centerX, upperY, centerZ));
        targets.add(new Vector3d(centerX, headY, centerZ));
        targets.add(new Vector3d(centerX - lateral, upperY, centerZ));
        targets.add(new Vector3d(centerX + lateral, upperY, centerZ));
        return targets;
    }

    static boolean anyMissionVisibilityRayClear(Vector3d start,
                                                List<Vector3d> targets,
                                                BiPredicate<Vector3d, Vector3d> rayClear) {
        if (start == null || targets == null || rayClear == null)
            return false;
        for (Vector3d target : targets) {
            if (target != null && rayClear.test(start, target))
                return true;
        }
        return false;
    }

    private static boolean isClearMissionRay(ServerWorld world,
                                             ServerPlayerEntity observer,
                                             Vector3d start,
                                             Vector3d end) {
        // Fluids are ignored and collider shapes are used; only a MISS result counts as clear.
        return world.func_217299_a(new RayTraceContext(
                start,
                end,
                RayTraceContext.BlockMode.COLLIDER,
                RayTraceContext.FluidMode.NONE,
                observer)).func_216346_c() == RayTraceResult.Type.MISS;
    }

    /**
     * A ray only counts as available when every chunk it crosses is loaded;
     * otherwise its result is unproven.
     */
    private static boolean areMissionRayChunksAvailable(ServerWorld world,
                                                        Vector3d start,
                                                        Vector3d end) {
        if (world == null)
            return false;
        List<ChunkPos> crossed = missionRayChunks(start, end);
        // An empty chunk list, whether from invalid input or a traversal over the limit, is
        // treated as unavailable.
        if (crossed.isEmpty())
            return false;
        for (ChunkPos chunk : crossed) {
            if (world.func_72863_F().func_225313_a(chunk.field_77276_a, chunk.field_77275_b) == null)
                return false;
        }
        return true;
    }

    static List<ChunkPos> missionRayChunks(Vector3d start, Vector3d end) {
        List<ChunkPos> chunks = new ArrayList<ChunkPos>();
        if (start == null
                || end == null
                || !Double.isFinite(start.field_72450_a)
                || !Double.isFinite(start.field_72448_b)
                || !Double.isFinite(start.field_72449_c)
                || !Double.isFinite(end.field_72450_a)
                || !Double.isFinite(end.field_72448_b)
                || !Double.isFinite(end.field_72449_c))
            return chunks;
        // Equal endpoints would give zero deltas, so the single chunk is returned directly.
        if (start.equals(end)) {
            chunks.add(new ChunkPos(
                    MathHelper.func_76128_c(start.field_72450_a) >> 4,
                    MathHelper.func_76128_c(start.field_72449_c) >> 4));
            return chunks;
        }

        // Both endpoints are pushed outward by 1.0E-7 of the ray, as the block
        // ray trace does, so boundary voxels it touches are walked as well.
        // The traversal is bounded and fails closed.
        double vanillaRayEpsilon = 1.0E-7D;
        double originalDeltaX = end.field_72450_a - start.field_72450_a;
        double originalDeltaY = end.field_72448_b - start.field_72448_b;
        double originalDeltaZ = end.field_72449_c - start.field_72449_c;
        double adjustedStartX = start.field_72450_a - vanillaRayEpsilon * originalDeltaX;
        double adjustedStartY = start.field_72448_b - vanillaRayEpsilon * originalDeltaY;
        double adjustedStartZ = start.field_72449_c - vanillaRayEpsilon * originalDeltaZ;
        double adjustedEndX = end.field_72450_a + vanillaRayEpsilon * originalDeltaX;
        double adjustedEndY = end.field_72448_b + vanillaRayEpsilon * originalDeltaY;
        double adjustedEndZ = end.field_72449_c + vanillaRayEpsilon * originalDeltaZ;

        int blockX = MathHelper.func_76128_c(adjustedStartX);
        int blockY = MathHelper.func_76128_c(adjustedStartY);
        int blockZ = MathHelper.func_76128_c(adjustedStartZ);
        // Shifting right by 4 floors negative block coordinates as well. For example, block -1 is
        // in chunk -1 and block 16 is in chunk 1.
        chunks.add(new ChunkPos(blockX >> 4, blockZ >> 4));

        double deltaX = adjustedEndX - adjustedStartX;
        double deltaY = adjustedEndY - adjustedStartY;
        double deltaZ = adjustedEndZ - adjustedStartZ;
        // Each stepTime is the fraction of the ray per whole block on that axis. For example,
        // deltaX = 4.0 gives stepTimeX = 0.25; starting at x = 10.3 and stepping up, the first X
        // boundary is hit at t = 0.25 * 0.7 = 0.175.
        int stepX = deltaX == 0.0D ? 0 : (deltaX > 0.0D ? 1 : -1);
        int stepY = deltaY == 0.0D ? 0 : (deltaY > 0.0D ? 1 : -1);
        int stepZ = deltaZ == 0.0D ? 0 : (deltaZ > 0.0D ? 1 : -1);

        // An axis with no movement gets Double.MAX_VALUE, so it is never the smallest next time
        // and there is no division by zero.
        double stepTimeX = stepX == 0 ? Double.MAX_VALUE : (double) stepX / deltaX;
        double stepTimeY = stepY == 0 ? Double.MAX_VALUE : (double) stepY / deltaY;
        double stepTimeZ = stepZ == 0 ? Double.MAX_VALUE : (double) stepZ / deltaZ;

        double fractionX = adjustedStartX - (double) MathHelper.func_76128_c(adjustedStartX);
        double fractionY = adjustedStartY - (double) MathHelper.func_76128_c(adjustedStartY);
        double fractionZ = adjustedStartZ - (double) MathHelper.func_76128_c(adjustedStartZ);

        double nextTimeX = stepTimeX * (stepX > 0 ? 1.0D - fractionX : fractionX);
        double nextTimeY = stepTimeY * (stepY > 0 ? 1.0D - fractionY : fractionY);
        double nextTimeZ = stepTimeZ * (stepZ > 0 ? 1.0D - fractionZ : fractionZ);

        // At most 4096 boundary steps are allowed; the next one clears the list, and an empty list
        // counts as unavailable. A ray crossing more block boundaries than that is never treated
        // as loaded.
        int traversalLimit = 4096;
        int traversedBlocks = 0;
        // Walks every block boundary crossed for t in [0, 1]. Only one axis steps per iteration:
        // ties go to Y over X and to Z over either. So a corner crossing also records the block
        // beside it, which can add a chunk but never drop one.
        while (nextTimeX <= 1.0D || nextTimeY <= 1.0D || nextTimeZ <= 1.0D) {
            if (traversedBlocks++ >= traversalLimit) {
                // Pathological geometry fails closed: an empty list counts as unavailable.
                chunks.clear();
                return chunks;
            }
            if (nextTimeX < nextTimeY) {
                if (nextTimeX < nextTimeZ) {
                    blockX += stepX;
                    nextTimeX += stepTimeX;
                } else {
                    blockZ += stepZ;
                    nextTimeZ += stepTimeZ;
                }
            } else if (nextTimeY < nextTimeZ) {
                blockY += stepY;
                nextTimeY += stepTimeY;
            } else {
                blockZ += stepZ;
                nextTimeZ += stepTimeZ;
            }
            ChunkPos chunk = new ChunkPos(blockX >> 4, blockZ >> 4);
            // X and Z only move in one direction, so a chunk that has been left can never come
            // back; dropping consecutive repeats leaves each chunk in the list once.
            if (!chunk.equals(chunks.get(chunks.size() - 1)))
                chunks.add(chunk);
        }
        return chunks;
    }

    /**
     * The finally block always runs finishMissionSpawnRequest and removes the probe unless it
     * became the returned actor. If spawning throws, result stays null and the probe is removed.
     */
    private static ShinobiNpcEntity.CustomEntity trySpawnIdentifiedMissionActorAtPositions(MissionActorSpawnRequest request,
                                                                                            List<BlockPos> positions,
                                                                                            ServerPlayerEntity observer) {
        ShinobiNpcEntity.CustomEntity probe = createConfiguredMissionProbe(request);
        if (probe == null)
            return null;
        MissionActorSpawnResult result = null;
        try {
            result = trySpawnIdentifiedMissionActorResult(request, probe, positions, observer, false);
            return result.getActor();
        } finally {
            removeUnusedMissionProbe(probe, result, request);
        }
    }

    /**
     * Tries the candidate positions in order until an actor is admitted or the
     * attempt budget runs out. Positions that were not tried are released back
     * to the terrain searches of this actor.
     */
    private static MissionActorSpawnResult trySpawnIdentifiedMissionActorResult(MissionActorSpawnRequest request,
                                                                                ShinobiNpcEntity.CustomEntity configuredProbe,
                                                                                List<BlockPos> positions,
                                                                                ServerPlayerEntity observer,
                                                                                boolean chunkUnavailable) {
        // Without candidates, the flag passed in decides between the chunk and safe-position
        // deferrals.
        if (positions == null || positions.isEmpty())
            return deferredMissionActorResult(chunkUnavailable
                            ? MissionActorPlacementOutcome.DEFERRED_CHUNK_UNAVAILABLE
                            : MissionActorPlacementOutcome.DEFERRED_NO_SAFE_POSITION,
                    chunkUnavailable ? "chunk_unavailable" : "no_safe_position");
        boolean foundSafePosition = false;
        boolean foundVisiblePosition = false;
        boolean admissionFailed = false;
        // Two limits apply: at most 16 positions per call, and request.remainingAdmissionAttempts,
        // which is kept on the request across calls. Every position consumes one attempt, even one
        // skipped for an unavailable chunk.
        int attempts = 0;
        int nextUnattempted = 0;
        // The same probe is moved from position to position until it is admitted. Once it is
        // discarded after a failed admission, a new probe is built for the next position.
        ShinobiNpcEntity.CustomEntity npc = configuredProbe;
        boolean placed = false;
        try {
            configureMissionActorForAdmission(request, npc, observer);
            while (nextUnattempted < positions.size()
                    && attempts < 16
                    && request.remainingAdmissionAttempts > 0) {
                attempts++;
                request.remainingAdmissionAttempts--;
                BlockPos position = positions.get(nextUnattempted);
                // A null position, one failing the func_175723_af check, or one without a full
                // chunk is counted as chunk unavailability, not as an unsafe position.
                if (position == null
                        || !request.world.func_175723_af().func_177746_a(position)
                        || !VillageMissionChunkSafety.isFullChunkAvailable(request.world, position)) {
                    chunkUnavailable = true;
                    nextUnattempted++;
                    continue;
                }
                if (npc == null) {
                    npc = createConfiguredMissionProbe(request);
                    if (npc == null) {
                        admissionFailed = true;
                        nextUnattempted++;
                        continue;
                    }
                    configureMissionActorForAdmission(request, npc, observer);
                }
                // The reservation is only checked here. It is taken after visibility is proven,
                // and it is released again if admission or validation fails.
                if (!ShinobiNpcSpawnSafety.placeForMissionSpawn(request.world, npc, position)
                        || !isMissionSpawnReservationAvailable(request, npc.func_174813_aQ())) {
                    nextUnattempted++;
                    continue;
                }
                foundSafePosition = true;

                // A non-empty participant list takes precedence over a given observer. Only the
                // single-observer path reserves a ray for the recheck after admission.
                boolean sharedParticipantVisibility = !request.visibilityParticipants.isEmpty();
                MissionVisibilityProof visibility = sharedParticipantVisibility
                        ? missionParticipantVisibilityProof(request, npc)
                        : observer != null
                        ? missionLineOfSightProof(request.world, observer, npc, true, request)
                        : missionParticipantVisibilityProof(request, npc);
                if (visibility.status == MissionVisibilityStatus.CHUNK_UNAVAILABLE)
                    chunkUnavailable = true;
                // Running out of ray budget ends the whole search. This position still counts as
                // attempted, so it is not released below.
                if (visibility.status == MissionVisibilityStatus.BUDGET_EXHAUSTED) {
                    nextUnattempted++;
                    break;
                }
                if (visibility.status != MissionVisibilityStatus.VISIBLE) {
                    nextUnattempted++;
                    continue;
                }
                foundVisiblePosition = true;

                AxisAlignedBB reservedBounds = npc.func_174813_aQ();
                if (!reserveMissionSpawn(request, reservedBounds)) {
                    nextUnattempted++;
                    continue;
                }
                if (!request.world.func_217376_c(npc)) {
                    // Discard the rejected entity; a fresh probe is built for the next position.
                    admissionFailed = true;
                    releaseMissionSpawn(request, reservedBounds);
                    npc.func_70106_y();
                    npc = null;
                    nextUnattempted++;
                    continue;
                }
                // Shared participant visibility is revalidated without a single observer; the
                // proof collected before admission is passed along.
                if (!isAdmittedMissionActorValid(request, npc, sharedParticipantVisibility ? null : observer, visibility)) {
                    admissionFailed = true;
                    releaseMissionSpawn(request, reservedBounds);
                    npc.func_70106_y();
                    npc = null;
                    nextUnattempted++;
                    continue;
                }
                placed = true;
                return placedMissionActorResult(npc);
            }
        } finally {
            // Any probe that was not admitted is removed here, including the configuredProbe
            // passed in by the caller.
            if (!placed && npc != null && !npc.field_70128_L)
                npc.func_70106_y();
        }
        // Positions from nextUnattempted onward are dropped from the covered sets of this actor's
        // terrain searches, so later searches can offer them again.
        if (nextUnattempted < positions.size())
            releaseUnattemptedMissionCandidates(request, positions, nextUnattempted);
        return classifyMissionSpawnFailure(
                foundSafePosition,
                foundVisiblePosition,
                chunkUnavailable,
                admissionFailed);
    }

    private static void configureMissionActorForAdmission(MissionActorSpawnRequest request,
                                                         ShinobiNpcEntity.CustomEntity npc,
                                                         ServerPlayerEntity observer) {
        if (request == null || npc == null)
            return;
        npc.setMissionContext(
                request.missionInstanceId,
                request.objectiveId,
                request.actorKey,
                request.teamId);
        // Tag the actor with its materialization generation before it enters the world.
        VillageMissionEngine.tagMaterialization(
                npc,
                request.actorKey,
                request.materializationGeneration);
        npc.func_110163_bv();
        // The target is the observer, else an eligible fallback participant, else the owner.
        // Non-hostile actors get no target.
        ServerPlayerEntity missionTarget = observer != null
                ? observer
                : isEligibleMissionFallbackParticipant(request)
                ? request.fallbackParticipant
                : request.owner;
        npc.func_70624_b(request.hostile ? missionTarget : null);
        if (!request.hostile)
            npc.func_94061_f(false);
    }

    private static void removeUnusedMissionProbe(ShinobiNpcEntity.CustomEntity probe,
                                                 MissionActorSpawnResult result,
                                                 MissionActorSpawnRequest request) {
        finishMissionSpawnRequest(request);
        // A probe that already has field_70128_L set is not removed again.
        if (probe != null && !probe.field_70128_L && (result == null || result.getActor() != probe))
            probe.func_70106_y();
    }

    /** Picks the deferral reason: missing chunks when no visible position was
     *  found, then safe but hidden positions, then admission failures. */
    static MissionActorSpawnResult classifyMissionSpawnFailure(boolean foundSafePosition,
                                                               boolean foundVisiblePosition,
                                                               boolean chunkUnavailable,
                                                               boolean admissionFailed) {
        if (!foundVisiblePosition && chunkUnavailable)
            return deferredMissionActorResult(
                    MissionActorPlacementOutcome.DEFERRED_CHUNK_UNAVAILABLE,
                    "chunk_unavailable");
        if (foundSafePosition && !foundVisiblePosition)
            return deferredMissionActorResult(
                    MissionActorPlacementOutcome.DEFERRED_NO_VISIBLE_POSITION,
                    "no_visible_position");
        if (!foundSafePosition && chunkUnavailable)
            return deferredMissionActorResult(
                    MissionActorPlacementOutcome.DEFERRED_CHUNK_UNAVAILABLE,
                    "chunk_unavailable");
        return deferredMissionActorResult(admissionFailed
                        ? MissionActorPlacementOutcome.DEFERRED_ADMISSION_REJECTED
                        : MissionActorPlacementOutcome.DEFERRED_NO_SAFE_POSITION,
                admissionFailed ? "entity_admission_failed" : "no_safe_position");
    }

    private static void releaseUnattemptedMissionCandidates(MissionActorSpawnRequest request,
                                                            List<BlockPos> positions,
                                                            int firstUnattempted) {
        if (request == null
                || positions == null
                || firstUnattempted < 0
                || firstUnattempted >= positions.size())
            return;
        // The ":" in the prefix keeps one actor's identity from matching another identity that
        // merely starts with the same text.
        Set<BlockPos> released = new LinkedHashSet<BlockPos>(positions.subList(firstUnattempted, positions.size()));
        String prefix = missionTerrainActorSearchIdentity(request) + ":";
        synchronized (MISSION_TERRAIN_SEARCHES) {
            for (MissionTerrainSearchState state : MISSION_TERRAIN_SEARCHES.values()) {
                if (state.searchIdentity.startsWith(prefix))
                    state.covered.removeAll(released);
            }
        }
    }

}
