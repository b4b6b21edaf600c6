package net.mcreator.iceeramen.systems.missions;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionChunkSafety;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiEncounterSpawner {
    /**
     * Weak keys let the index for an unloaded world be dropped without explicit cleanup.
     */
    private static final Map<ServerWorld, OwnedNpcIndex> OWNED_NPC_INDEXES = new WeakHashMap<>();

    /**
     * Long.MIN_VALUE marks "no tick seen yet"; waiters keeps insertion order, so iteration follows
     * arrival order.
     */
    static final class MissionRequestScheduler {
        private long gameTime = Long.MIN_VALUE;
        private long previousGameTime = Long.MIN_VALUE;
        private int grantsRemaining;
        private int stalePrunesRemaining;
        private final LinkedHashMap<String, MissionRequestTicket> waiters = new LinkedHashMap<>();
    }

    private enum MissionVisibilityStatus {
        VISIBLE,
        BLOCKED,
        CHUNK_UNAVAILABLE,
        BUDGET_EXHAUSTED
    }

    /**
     * Immutable outcome of one visibility check, carrying the observer, ray endpoints and bounds
     * it was judged on.
     */
    private static final class MissionVisibilityProof {
        private final MissionVisibilityStatus status;
        private final ServerPlayerEntity observer;
        private final Vector3d start;
        private final Vector3d target;
        private final AxisAlignedBB bounds;

        private MissionVisibilityProof(MissionVisibilityStatus status, ServerPlayerEntity observer, Vector3d start,
                Vector3d target, AxisAlignedBB bounds) {
            this.status = status;
            this.observer = observer;
            this.start = start;
            this.target = target;
            this.bounds = bounds;
        }
    }

    private static int countOwned(ServerWorld world, ServerPlayerEntity player) {
        int count = 0;
        // The search box is a cube of half-size 128 around the player's block, not a sphere.
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player, 128.0D, "owned_count");
        try (IceeServerDiagnostics.Scope filter = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "owned_count")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                // Ownership is rechecked per candidate rather than trusting the lookup alone;
                // squad NPCs do not count.
                if (player.func_110124_au().equals(npc.getOwnerUUID()) && !ShinobiSquadSystem.isSquadNpc(npc)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int countOwnedForest(ServerWorld world, ServerPlayerEntity player) {
        int count = 0;
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player, 128.0D, "forest_count");
        try (IceeServerDiagnostics.Scope filter = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "forest_count")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                // Unlike countOwned, squad NPCs are not excluded here; only owned forest NPCs
                // count.
                if (player.func_110124_au().equals(npc.getOwnerUUID()) && ChuninExamStorySystem.isForestNpc(npc)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static List<ShinobiNpcEntity.CustomEntity> ownedNpcCandidates(ServerWorld world,
            ServerPlayerEntity player, double radius, String boundedContext) {
        try (IceeServerDiagnostics.Scope query = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_index_lookup", 1L, boundedContext)) {
            // The diagnostic scope is still opened and closed when inputs are null, so the lookup
            // is recorded even when it returns nothing.
            if (world == null || player == null) {
                return Collections.emptyList();
            }
            AxisAlignedBB searchBounds = new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(radius);
            List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcIndex(world).resolve(world,
                    player.func_110124_au(), searchBounds);
            query.workload(candidates.size());
            return candidates;
        }
    }

    private static void finishMissionSpawnRequest(MissionActorSpawnRequest request) {
        // Requests that never received a scheduler grant have nothing to retire.
        if (request == null || request.grantedWorkIdentity.isEmpty()) {
            return;
        }
        synchronized (MISSION_REQUEST_SCHEDULERS) {
            MissionRequestScheduler scheduler = MISSION_REQUEST_SCHEDULERS.get(request.world);
            if (scheduler != null) {
                retireMissionRequestTicket(scheduler, request.grantedWorkIdentity, request.world.func_82737_E());
            }
        }
    }

    /**
     * Moves one already-admitted mission actor only when the complete exact move,
     * candidate-proof, side-effect, and rollback cycle remains inside the
     * unchanged admission grant.
     */
    public static boolean relocateMissionActorVisible(MissionActorSpawnRequest request,
            ShinobiNpcEntity.CustomEntity actor) {
        // Refuses dead or removed actors, invalid requests, and actors whose mission, role or
        // materialization generation no longer match the request.
        if (actor == null || actor.field_70128_L || !actor.func_70089_S()
                || !invalidMissionActorRequest(request, true).isEmpty()
                || !actor.belongsToMission(request.missionInstanceId)
                || !request.actorKey.equals(actor.getMissionRole())
                || VillageMissionEngine.materializationGeneration(actor)
                        != request.materializationGeneration) {
            return false;
        }
        // A deferred grant returns before any probe exists, so no cleanup is needed on this path.
        if (!beginMissionSpawnRequest(request,
                missionTerrainActorSearchIdentity(request) + ":relocation")) {
            request.relocationFailure = "spawn_scheduler_deferred";
            return false;
        }
        ShinobiNpcEntity.CustomEntity probe = createConfiguredMissionProbe(request);
        if (probe == null) {
            // The grant was taken above, so it must be released even though nothing was tried.
            finishMissionSpawnRequest(request);
            return false;
        }
        Vector3d original = actor.func_213303_ch();
        boolean committed = false;
        try {
            for (BlockPos candidate : participantMissionSpawnPositions(request, probe)) {
                // Post-decrement: the budget is checked before it is spent, so a budget of 3
                // allows exactly 3 candidates.
                if (request.remainingAdmissionAttempts-- <= 0) {
                    break;
                }
                // Candidates are tried on the probe, so rejected positions never move the real
                // actor.
                if (!ShinobiNpcSpawnSafety.placeForMissionSpawn(request.world, probe, candidate)) {
                    continue;
                }
                MissionVisibilityProof proof = missionParticipantVisibilityProof(request, probe);
                if (proof.status != MissionVisibilityStatus.VISIBLE
                        || (request.escortPlacementAllowed != null
                                && !request.escortPlacementAllowed.test(candidate))) {
                    continue;
                }
                // The actor is moved before validation because the check judges it at its new
                // position; it is moved back at once if rejected.
                actor.func_70107_b(probe.func_226277_ct_(), probe.func_226278_cu_(), probe.func_226281_cx_());
                if (!isAdmittedMissionActorValid(request, actor, null, proof)) {
                    actor.func_70107_b(original.field_72450_a, original.field_72448_b, original.field_72449_c);
                    continue;
                }
                // After commit, motion, fall distance and the current path are cleared so the
                // actor carries no momentum, fall damage or stale route from the old spot.
                actor.func_70634_a(actor.func_226277_ct_(), actor.func_226278_cu_(), actor.func_226281_cx_());
                actor.func_213317_d(Vector3d.field_186680_a);
                actor.field_70143_R = 0.0F;
                actor.func_70661_as().func_75499_g();
                clearMissionTerrainSearches(request);
                committed = true;
                return true;
            }
            // Reached when candidates or the admission budget run out.
            return false;
        } finally {
            // Any exit without commit, including an exception, puts the actor back; the probe is
            // always discarded and the grant always released, even on success.
            if (!committed) {
                actor.func_70107_b(original.field_72450_a, original.field_72448_b, original.field_72449_c);
            }
            probe.func_70106_y();
            finishMissionSpawnRequest(request);
        }
    }

    static boolean isWithinOwnedNpcSearch(AxisAlignedBB entityBounds, AxisAlignedBB searchBounds) {
        // Overlap, not containment: an NPC partly inside the box counts. Null bounds never match.
        return entityBounds != null && searchBounds != null && entityBounds.func_72326_a(searchBounds);
    }

    private static OwnedNpcIndex ownedNpcIndex(ServerWorld world) {
        OwnedNpcIndex current = eventBackedOwnedNpcIndex(world);
        long now = world.func_82737_E();
        // Outside a due reconcile the event-backed index is used as is.
        if (!ownedNpcIndexReconcileDue(current.initialized, now,
                current.lastReconcileAttemptTick, current.nextReconcileTick)) {
            return current;
        }
        // Recorded on the old index first, so a failed scan still throttles the next attempt.
        current.lastReconcileAttemptTick = now;
        OwnedNpcIndex rebuilt = new OwnedNpcIndex();
        rebuilt.lastReconcileAttemptTick = now;
        try {
            world.getEntities()
                    .filter(entity -> entity instanceof ShinobiNpcEntity.CustomEntity)
                    .forEach(entity -> rebuilt.register((ShinobiNpcEntity.CustomEntity) entity));
            rebuilt.initialized = true;
            // The first rebuild is phased by dimension id so worlds do not all rescan on the same
            // tick; later rebuilds use the full interval.
            long delay = current.initialized
                    ? 6000L
                    : ownedNpcIndexReconcilePhase(
                            world.func_234923_W_().func_240901_a_().toString(),
                            6000L);
            rebuilt.nextReconcileTick = boundedOwnedNpcFutureTick(now, delay);
            // The rebuilt index replaces the old one only after the whole scan succeeds.
            OWNED_NPC_INDEXES.put(world, rebuilt);
            return rebuilt;
        } catch (RuntimeException scanFailure) {
            // On failure the old index stays live and a retry is scheduled 100 ticks out.
            current.nextReconcileTick =
                    boundedOwnedNpcFutureTick(now, 100L);
            IceeramenMod.LOGGER.warn(
                    "Could not reconcile the owned-NPC lifecycle index for {}; the existing "
                            + "event-backed index remains active.",
                    world.func_234923_W_().func_240901_a_(), scanFailure);
            return current;
        }
    }

    private static OwnedNpcIndex eventBackedOwnedNpcIndex(ServerWorld world) {
        OwnedNpcIndex index = OWNED_NPC_INDEXES.get(world);
        if (index == null) {
            index = new OwnedNpcIndex();
            OWNED_NPC_INDEXES.put(world, index);
        }
        return index;
    }

    static boolean ownedNpcIndexReconcileDue(boolean initialized, long now,
            long lastAttempt, long nextReconcileTick) {
        // Game time moving backwards forces a reconcile, since stored tick marks are no longer
        // meaningful.
        if (lastAttempt != Long.MIN_VALUE && now < lastAttempt) {
            return true;
        }
        // An uninitialized index retries at most once every 100 ticks.
        if (!initialized) {
            return lastAttempt == Long.MIN_VALUE
                    || now - lastAttempt >= 100L;
        }
        return nextReconcileTick == Long.MIN_VALUE || now >= nextReconcileTick;
    }

    static long ownedNpcIndexReconcilePhase(String dimensionId, long interval) {
        // Result is in [1, interval - 1]; for 6000 the hash is reduced mod 5999, giving 1..5999.
        // An interval of 2 or less always gives 1, as does a null id.
        long boundedInterval = Math.max(2L, interval);
        int hash = dimensionId == null ? 0 : dimensionId.hashCode();
        return 1L + Math.floorMod(hash, boundedInterval - 1L);
    }

    private static long boundedOwnedNpcFutureTick(long now, long delay) {
        // Saturates instead of overflowing: now = Long.MAX_VALUE - 10 with delay 6000 yields
        // Long.MAX_VALUE. Delay is at least 1 tick.
        long boundedDelay = Math.max(1L, delay);
        return now > Long.MAX_VALUE - boundedDelay ? Long.MAX_VALUE : now + boundedDelay;
    }

    private static boolean areMissionTerrainCandidateChunksAvailable(ServerWorld world,
            ShinobiNpcEntity.CustomEntity probe, BlockPos position) {
        if (world == null || probe == null || position == null) {
            return false;
        }
        // Pads the probe box by 1.1 sideways, 2.1 below and 3.1 above; a 0.6-wide probe spans
        // center ±1.4 on x and z.
        double halfWidth = Math.max(0.05D, probe.func_213311_cf() * 0.5D);
        double centerX = position.func_177958_n() + 0.5D;
        double centerZ = position.func_177952_p() + 0.5D;
        AxisAlignedBB inspectionBounds = new AxisAlignedBB(
                centerX - halfWidth - 1.1D, position.func_177956_o() - 2.1D, centerZ - halfWidth - 1.1D,
                centerX + halfWidth + 1.1D, position.func_177956_o() + probe.func_213302_cg() + 3.1D,
                centerZ + halfWidth + 1.1D);
        return VillageMissionChunkSafety.areFullChunksAvailable(world, inspectionBounds);
    }

    private static boolean isMissionTerrainCandidateSafe(ServerWorld world,
            ShinobiNpcEntity.CustomEntity probe, BlockPos position) {
        if (world == null || probe == null || position == null
                || !world.func_175723_af().func_177746_a(position)
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, position)) {
            return false;
        }
        Vector3d resolved = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, position);
        if (resolved == null) {
            return false;
        }
        // Side effect: the probe is left at the resolved standing position.
        probe.func_70107_b(resolved.field_72450_a, resolved.field_72448_b, resolved.field_72449_c);
        if (!ShinobiNpcSpawnSafety.isMissionStandingPlacementValid(world, probe, false)) {
            return false;
        }
        // Sampling 0.01 below the feet reads the block stood on, not the air block the feet
        // occupy.
        BlockPos support = new BlockPos(resolved.field_72450_a, resolved.field_72448_b - 0.01D,
                resolved.field_72449_c);
        BlockState ground = world.func_180495_p(support);
        // The block compared first is accepted outright; any other ground must not carry either
        // tag isTreeBlock checks.
        return ground.func_177230_c() == Blocks.field_180401_cv || !isTreeBlock(ground);
    }

    private static boolean isMissionSpawnPosSafe(ServerWorld world, BlockPos pos) {
        if (world == null || pos == null) {
            return false;
        }
        // A 0.6-wide, 1.95-tall box at the block, grown by 1 sideways, must lie in full chunks
        // before the finer check runs.
        AxisAlignedBB preliminaryBounds = new AxisAlignedBB(
                pos.func_177958_n() + 0.2D,
                pos.func_177956_o(),
                pos.func_177952_p() + 0.2D,
                pos.func_177958_n() + 0.8D,
                pos.func_177956_o() + 1.95D,
                pos.func_177952_p() + 0.8D);
        return VillageMissionChunkSafety.areFullChunksAvailable(world, preliminaryBounds.func_72314_b(1.0D, 0.0D, 1.0D))
                && isSpawnPosSafe(world, pos);
    }

    private static boolean isSpawnPosSafe(ServerWorld world, BlockPos pos) {
        Vector3d resolved = ShinobiNpcSpawnSafety.resolveStandingPosition(world, pos);
        if (resolved == null || !ShinobiNpcSpawnSafety.canStandAt(world, pos)) {
            return false;
        }
        BlockPos support = new BlockPos(resolved.field_72450_a, resolved.field_72448_b - 0.01D,
                resolved.field_72449_c);
        if (!VillageMissionChunkSafety.isFullChunkAvailable(world, support)) {
            return false;
        }
        BlockState ground = world.func_180495_p(support);
        boolean barrierGround = ground.func_177230_c() == Blocks.field_180401_cv;
        return barrierGround || !isTreeBlock(ground);
    }

    private static boolean isTreeBlock(BlockState state) {
        return state != null && (state.func_235714_a_(BlockTags.field_200031_h)
                || state.func_235714_a_(BlockTags.field_206952_E));
    }

    private static boolean isWaterOrTreeAffected(ServerWorld world, BlockPos pos) {
        // Unavailable chunks yield false, so false does not mean the spot was inspected.
        if (world == null || pos == null
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, pos)
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, pos.func_177984_a())
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, pos.func_177977_b())) {
            return false;
        }
        BlockState feet = world.func_180495_p(pos);
        BlockState head = world.func_180495_p(pos.func_177984_a());
        BlockState ground = world.func_180495_p(pos.func_177977_b());
        return !feet.func_204520_s().func_206888_e()
                || !head.func_204520_s().func_206888_e()
                || !ground.func_204520_s().func_206888_e()
                || isTreeBlock(feet)
                || isTreeBlock(head)
                || isTreeBlock(ground);
    }

    private static double ambientSpawnChance(ServerWorld world, double x, double z) {
        // Outside the dimension this compares against, the chance is a flat 0.28.
        if (!usesVillageSpawnDistance(world)) {
            return 0.28D;
        }
        double distance = nearestVillageDistance(x, z);
        if (distance <= 100.0D) {
            return 0.0D;
        }
        if (distance < 300.0D) {
            // Eases from 0 at 100 blocks to 0.3 at 300; at 200 blocks progress is 0.5, giving
            // 0.15.
            double progress = smoothStep((distance - 100.0D) / 200.0D);
            return 0.3D * progress;
        }
        if (distance < 500.0D) {
            double progress = smoothStep((distance - 300.0D) / 200.0D);
            return 0.3D + (0.32D - 0.3D) * progress;
        }
        // With no registered villages the distance is Double.MAX_VALUE, so this 0.32 applies.
        return 0.32D;
    }

    private static boolean isAmbientVillageSafe(ServerWorld world, String encounterType, BlockPos pos) {
        // Only ambient encounters are fenced; the 100-block limit matches the zero-chance band in
        // ambientSpawnChance.
        return !"ambient".equals(encounterType)
                || !usesVillageSpawnDistance(world)
                || nearestVillageDistance(pos.func_177958_n() + 0.5D, pos.func_177952_p() + 0.5D)
                        > 100.0D;
    }

    private static boolean usesVillageSpawnDistance(ServerWorld world) {
        return world != null && World.field_234918_g_.equals(world.func_234923_W_());
    }

    private static double nearestVillageDistance(double x, double z) {
        double nearestDistanceSq = Double.MAX_VALUE;
        for (String villageName : VillageWarpRegistry.villageNames()) {
            VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(villageName);
            if (warp == null) {
                continue;
            }
            double dx = x - warp.x;
            double dz = z - warp.z;
            // Compares squared distances and takes one square root at the end.
            double distanceSq = dx * dx + dz * dz;
            if (distanceSq < nearestDistanceSq) {
                nearestDistanceSq = distanceSq;
            }
        }
        return nearestDistanceSq == Double.MAX_VALUE ? Double.MAX_VALUE : Math.sqrt(nearestDistanceSq);
    }

    private static double smoothStep(double value) {
        double clamped = MathHelper.func_151237_a(value, 0.0D, 1.0D);
        // Clamps to [0, 1], then applies 3t² - 2t³.
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    private static boolean canSpawnForTarget(ServerPlayerEntity target, ShinobiNpcTemplate template, String encounterType) {
        // Spawns with no target are not filtered by story state.
        if (target == null) {
            return true;
        }
        if (ShinobiPvpArenaSystem.isInMatch(target)) {
            return false;
        }
        if (ShinobiTutorialSystem.isActive(target)) {
            return template != null && "tutorial_academy_spar".equals(template.getId()) && "tutorial".equals(encounterType);
        }
        // Order matters: these story exceptions come before the blocking checks, so their NPCs
        // still spawn while the matching phase blocks everything else.
        if (template != null && "iruka_sensei".equals(template.getId()) && "genin_exam".equals(encounterType)) {
            return true;
        }
        if (GeninExamStorySystem.isIrukaFightActive(target)) {
            return template != null && "iruka_sensei".equals(template.getId()) && "genin_exam".equals(encounterType);
        }
        if (ChuninExamStorySystem.canSpawnFinalsNpc(target, template, encounterType)) {
            return true;
        }
        if (JoninTrialStorySystem.canSpawnStoryNpc(target, template, encounterType)) {
            return true;
        }
        if (ChuninExamStorySystem.isFinalsFightActive(target)) {
            return false;
        }
        if (JoninTrialStorySystem.shouldBlockAmbientSpawns(target)) {
            return false;
        }
        if (ChuninExamStorySystem.shouldUseForestSpawns(target)) {
            return template != null && ShinobiNpcTemplateRegistry.isForestOfDeathTemplate(template) && "chunin_forest".equals(encounterType);
        }
        return true;
    }

    private static void cleanupOwnedNonTutorialNpcs(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null) {
            return;
        }
        // Uses a wider 160 half-size box than the counts, so NPCs just beyond the counted range
        // are also removed.
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player, 160.0D,
                "non_tutorial_cleanup");
        try (IceeServerDiagnostics.Scope filter = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "non_tutorial_cleanup")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                if (!player.func_110124_au().equals(npc.getOwnerUUID())) {
                    continue;
                }
                // Managed service NPCs and the tutorial spar NPC are kept; every other owned NPC
                // found is removed.
                if (isManagedServiceNpc(npc)) {
                    continue;
                }
                if ("tutorial_academy_spar".equals(npc.getTemplateId()) && "tutorial".equals(npc.getEncounterType())) {
                    continue;
                }
                npc.func_70106_y();
            }
        }
    }

}
