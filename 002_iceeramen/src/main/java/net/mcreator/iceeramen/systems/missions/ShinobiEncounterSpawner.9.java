package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionChunkSafety;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiEncounterSpawner {
    /**
     * Uses a 160-block search and keeps managed service NPCs plus Iruka, Chunin finals and Jonin
     * story NPCs.
     */
    public static void cleanupOwnedNonExamNpcs(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null)
            return;
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player,
                160.0, "non_exam_cleanup");
        // The diagnostic count is the candidate total before the ownership filter. The scope
        // closes even if a removal throws.
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "non_exam_cleanup")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                // The player's value is the receiver of equals, so an NPC with a null owner UUID
                // is skipped rather than throwing.
                if (player.func_110124_au().equals(npc.getOwnerUUID())) {
                    if (isManagedServiceNpc(npc) || GeninExamStorySystem.isIrukaNpc(npc)
                            || ChuninExamStorySystem.isFinalsNpc(npc) || JoninTrialStorySystem.isStoryNpc(npc)) {
                        continue;
                    }
                    npc.func_70106_y();
                }
            }
        }
    }

    /**
     * Uses a wider 192-block search. Apart from managed service NPCs it removes every owned NPC,
     * including exam and story NPCs.
     */
    public static void cleanupOwnedNpcs(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null)
            return;
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player,
                192.0, "all_cleanup");
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "all_cleanup")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                if (player.func_110124_au().equals(npc.getOwnerUUID()) && !isManagedServiceNpc(npc)) {
                    npc.func_70106_y();
                }
            }
        }
    }

    /**
     * This method and cleanupOwnedForestNpcs split owned NPCs by isForestNpc. Both always keep
     * managed service NPCs.
     */
    private static void cleanupOwnedNonForestNpcs(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null)
            return;
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player,
                160.0, "non_forest_cleanup");
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "non_forest_cleanup")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                if (player.func_110124_au().equals(npc.getOwnerUUID())) {
                    if (isManagedServiceNpc(npc) || ChuninExamStorySystem.isForestNpc(npc))
                        continue;
                    npc.func_70106_y();
                }
            }
        }
    }

    private static void cleanupOwnedForestNpcs(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null)
            return;
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player,
                160.0, "forest_cleanup");
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "forest_cleanup")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                if (player.func_110124_au().equals(npc.getOwnerUUID())
                        && ChuninExamStorySystem.isForestNpc(npc)) {
                    if (isManagedServiceNpc(npc)) continue;
                    npc.func_70106_y();
                }
            }
        }
    }

    /**
     * An NPC counts as managed if it has a non-empty mission instance id or one of three encounter
     * types. A null NPC is never managed.
     */
    private static boolean isManagedServiceNpc(ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && (!npc.getMissionInstanceId().isEmpty()
                || "village_mission_coordinator".equals(npc.getEncounterType())
                || "story_fight".equals(npc.getEncounterType())
                || "chronicle_actor".equals(npc.getEncounterType()));
    }

    // Vertical offsets from the target's feet, tried nearest first.
    private static final int[] TARGET_LAYER_SPAWN_Y_OFFSETS = {
            0,
            1, -1,
            2, -2,
            3, -3,
            4, -4,
            5, -5,
            6, -6,
            8, -8,
            10, -10,
            12, -12,
            16, -16
    };

    private static ShinobiNpcEntity.CustomEntity trySpawnAt(ServerWorld world,
                                                        ServerPlayerEntity target,
                                                        ShinobiNpcTemplate template,
                                                        int level,
                                                        String encounterType,
                                                        BlockPos pos) {
        // Position checks come before the entity is created, so a rejected spot costs no
        // allocation.
        if (!isSpawnPosSafe(world, pos) || !isAmbientVillageSafe(world, encounterType, pos)) return null;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) ShinobiNpcEntity.entity.func_200721_a(world);
        if (npc == null) return null;
        npc.configure(template, level, target, encounterType);

        if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, pos, true, true)) return null;
        if (!world.func_226669_j_(npc)) return null;
        // The target is set only after placement and collision checks pass, just before admission.
        npc.func_70624_b(target);
        return world.func_217376_c(npc) ? npc : null;
    }

    private static ShinobiNpcEntity.CustomEntity trySpawnInColumnNearTarget(ServerWorld world,
                                                                        ServerPlayerEntity target,
                                                                        ShinobiNpcTemplate template,
                                                                        int level,
                                                                        String encounterType,
                                                                        int x,
                                                                        int z) {
        int targetY = MathHelper.func_76128_c(target.func_226278_cu_());
        // The border and func_175667_e checks use the target's own layer in this column before the
        // heightmap is read.
        if (!world.func_175723_af().func_177746_a(new BlockPos(x, targetY, z))
                || !world.func_175667_e(new BlockPos(x, targetY, z))) return null;
        // The surface is tried first, so a reachable surface spot is preferred over one at the
        // target's height.
        int surfaceY = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z);
        ShinobiNpcEntity.CustomEntity surfaceNpc = trySpawnAt(world, target, template, level, encounterType,
                new BlockPos(x, surfaceY, z));
        if (surfaceNpc != null) {
            return surfaceNpc;
        }

        // Target-layer offsets are used only within 2 blocks of the surface. With targetY 70 and
        // surfaceY 64, only -4, -5, -6 and -8 pass, giving y 66, 65, 64 and 62. With targetY 40
        // under surface 64 none pass, and only the fallback search runs.
        for (int offset : TARGET_LAYER_SPAWN_Y_OFFSETS) {
            if (Math.abs(targetY + offset - surfaceY) > 2) {
                continue;
            }
            ShinobiNpcEntity.CustomEntity npc = trySpawnAt(world, target, template, level, encounterType,
                    new BlockPos(x, targetY + offset, z));
            if (npc != null) return npc;
        }
        for (BlockPos fallback : safeMissionPositions(world, new BlockPos(x, targetY, z), 3)) {
            ShinobiNpcEntity.CustomEntity npc = trySpawnAt(
                    world, target, template, level, encounterType, fallback);
            if (npc != null) {
                return npc;
            }
        }
        return null;
    }

    public static ShinobiNpcEntity.CustomEntity spawnServiceActor(ServerWorld world,
                                                              ShinobiNpcTemplate template,
                                                              int level,
                                                              String encounterType,
                                                              BlockPos requestedPosition) {
        // Bad arguments throw, but a null from the entity factory returns null.
        if (world == null || template == null || encounterType == null || encounterType.isEmpty()
                || requestedPosition == null) {
            throw new IllegalArgumentException(
                    "Service NPC spawn requires a world, template, encounter type, and position.");
        }
        if (!template.isActiveForSpawning()) {
            throw new IllegalStateException("Service NPC template is not active for spawning: "
                    + template.getId());
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) ShinobiNpcEntity.entity.func_200721_a(world);
        if (npc == null) {
            return null;
        }
        // Service actors are configured with no target player, and their target is explicitly set
        // to null.
        npc.configure(template, level, null, encounterType);
        npc.func_70624_b(null);
        // The first fallback position within radius 4 that passes placement and collision is
        // final. If admission then fails, null is returned without trying the remaining positions.
        for (BlockPos position : safeMissionPositions(world, requestedPosition, 4)) {
            if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, position, true, true)
                    || !world.func_226669_j_(npc)) {
                continue;
            }
            return world.func_217376_c(npc) ? npc : null;
        }
        return null;
    }

    public static ServiceActorSpawnResult spawnServiceActorAtCandidates(ServerWorld world,
                                                                              ShinobiNpcTemplate template,
                                                                              int level,
                                                                              String encounterType,
                                                                              List<BlockPos> requestedPositions,
                                                                              int maximumAttempts) {
        if (world == null || template == null || encounterType == null || encounterType.isEmpty()
                || requestedPositions == null) {
            throw new IllegalArgumentException(
                    "Service NPC candidate spawn requires a world, template, encounter type, and positions.");
        }
        if (!template.isActiveForSpawning()) throw new IllegalStateException(
                "Service NPC template is not active for spawning: " + template.getId());
        // The attempt budget is clamped to 1..256, so 0 or -5 become 1 and 1000 becomes 256. Null
        // entries use up the budget too.
        int limit = Math.max(1, Math.min(256, maximumAttempts));
        if (requestedPositions.isEmpty()) {
            return ServiceActorSpawnResult.failure(ServiceActorSpawnOutcome.NO_CANDIDATES,
                    Collections.emptyList(), null);
        }
        // One entity is created and configured once, then re-placed at each candidate until one
        // passes. It is never rebuilt between attempts.
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) ShinobiNpcEntity.entity.func_200721_a(world);
        if (npc == null) {
            return ServiceActorSpawnResult.failure(ServiceActorSpawnOutcome.ENTITY_FACTORY_FAILED,
                    Collections.emptyList(), null);
        }
        npc.configure(template, level, null, encounterType);
        npc.func_70624_b(null);
        List<BlockPos> attempted = new ArrayList<>();
        ServiceActorSpawnOutcome lastOutcome = ServiceActorSpawnOutcome.NO_CANDIDATES;
        BlockPos lastPosition = null;
        int inspected = 0;
        for (BlockPos position : requestedPositions) {
            if (inspected >= limit) break;
            inspected++;
            // A null entry counts toward the limit but is never added to attempted, and
            // lastPosition keeps its earlier value.
            if (position == null) {
                lastOutcome = ServiceActorSpawnOutcome.INVALID_POSITION;
                continue;
            }
            lastPosition = position.func_185334_h();
            attempted.add(lastPosition);
            if (!world.func_175723_af().func_177746_a(position)) {
                lastOutcome = ServiceActorSpawnOutcome.OUTSIDE_WORLD_BORDER;
                continue;
            }
            // The base box covers the inner 0.6 of the block and 1.95 upward. For (10, 64, 10)
            // that is x and z 10.2 to 10.8 and y 64 to 65.95, before func_72314_b(1.0, 0.0, 1.0)
            // is applied for the chunk check.
            AxisAlignedBB preliminaryBounds = new AxisAlignedBB(
                    position.func_177958_n() + 0.2D, position.func_177956_o(), position.func_177952_p() + 0.2D,
                    position.func_177958_n() + 0.8D, position.func_177956_o() + 1.95D,
                    position.func_177952_p() + 0.8D).func_72314_b(1.0D, 0.0D, 1.0D);
            if (!VillageMissionChunkSafety.areFullChunksAvailable(world, preliminaryBounds)) {
                lastOutcome = ServiceActorSpawnOutcome.CHUNK_UNAVAILABLE;
                continue;
            }
            if (!isMissionSpawnPosSafe(world, position)) {
                lastOutcome = ServiceActorSpawnOutcome.UNSAFE_TERRAIN;
                continue;
            }
            // Unlike the other spawn paths, the last placement flag is false here.
            if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, position, true, false)) {
                lastOutcome = ServiceActorSpawnOutcome.PLACEMENT_REJECTED;
                continue;
            }
            if (!world.func_226669_j_(npc)) {
                lastOutcome = ServiceActorSpawnOutcome.ENTITY_COLLISION;
                continue;
            }
            // When this call returns false, no further candidates are tried. The result is
            // ADMISSION_REJECTED even if untried positions remain.
            if (!world.func_217376_c(npc)) {
                npc.func_70106_y();
                return ServiceActorSpawnResult.failure(ServiceActorSpawnOutcome.ADMISSION_REJECTED,
                        attempted, lastPosition);
            }
            // The same checks are run again once the NPC has been admitted. Any failure here
            // disposes of it and reports POST_ADMISSION_INVALID instead of SPAWNED.
            if (npc.func_70089_S() && !npc.field_70128_L && world.func_226669_j_(npc)) {
                return ServiceActorSpawnResult.success(npc, attempted, lastPosition);
            }
            npc.func_70106_y();
            return ServiceActorSpawnResult.failure(ServiceActorSpawnOutcome.POST_ADMISSION_INVALID,
                    attempted, lastPosition);
        }
        // The unused NPC is disposed of only if field_70128_L is not already set.
        if (!npc.field_70128_L) {
            npc.func_70106_y();
        }
        // A non-empty list always inspects at least one entry, and each rejection overwrites
        // lastOutcome. So here the outcome is the reason the last inspected candidate failed,
        // never NO_CANDIDATES.
        return ServiceActorSpawnResult.failure(lastOutcome, attempted, lastPosition);
    }

    public enum ServiceActorSpawnOutcome {
        SPAWNED, NO_CANDIDATES, INVALID_POSITION, OUTSIDE_WORLD_BORDER, CHUNK_UNAVAILABLE,
        UNSAFE_TERRAIN, PLACEMENT_REJECTED, ENTITY_COLLISION, ENTITY_FACTORY_FAILED,
        ADMISSION_REJECTED, POST_ADMISSION_INVALID
    }

    public static final class ServiceActorSpawnResult {
        @Nullable
        private final ShinobiNpcEntity.CustomEntity actor;
        private final ServiceActorSpawnOutcome outcome;
        private final List<BlockPos> attemptedPositions;
        @Nullable
        private final BlockPos finalPosition;

        private ServiceActorSpawnResult(@Nullable ShinobiNpcEntity.CustomEntity actor,
                                        ServiceActorSpawnOutcome outcome,
                                        List<BlockPos> attemptedPositions,
                                        @Nullable BlockPos finalPosition) {
            this.actor = actor;
            this.outcome = outcome;
            // The list is copied and wrapped, so later changes to the caller's list are not seen
            // and callers cannot modify it.
            this.attemptedPositions = Collections.unmodifiableList(new ArrayList<>(attemptedPositions));
            this.finalPosition = finalPosition == null ? null : finalPosition.func_185334_h();
        }

        private static ServiceActorSpawnResult success(ShinobiNpcEntity.CustomEntity actor,
                                                       List<BlockPos> attemptedPositions,
                                                       BlockPos finalPosition) {
            return new ServiceActorSpawnResult(actor, ServiceActorSpawnOutcome.SPAWNED,
                    attemptedPositions, finalPosition);
        }

        private static ServiceActorSpawnResult failure(ServiceActorSpawnOutcome outcome,
                                                       List<BlockPos> attemptedPositions,
                                                       @Nullable BlockPos finalPosition) {
            return new ServiceActorSpawnResult(null, outcome, attemptedPositions, finalPosition);
        }

        @Nullable
        public ShinobiNpcEntity.CustomEntity getActor() {
            return actor;
        }

        public ServiceActorSpawnOutcome getOutcome() {
            return outcome;
        }

        public List<BlockPos> getAttemptedPositions() {
            return attemptedPositions;
        }

        @Nullable
        public BlockPos getFinalPosition() {
            return finalPosition;
        }

        /**
         * Both checks are needed: only success() pairs a non-null actor with SPAWNED.
         */
        public boolean spawned() {
            return actor != null && outcome == ServiceActorSpawnOutcome.SPAWNED;
        }
    }

    private static ShinobiNpcEntity.CustomEntity trySpawnMobileAt(
            ServerWorld world, ServerPlayerEntity target, ShinobiNpcTemplate template, int level,
            String encounterType, BlockPos pos, Predicate<BlockPos> positionPredicate,
            Consumer<ShinobiNpcEntity.CustomEntity> beforeWorldAdmission) {
        // The caller's predicate is tested before any safety check or entity creation.
        if (!positionPredicate.test(pos)) return null;
        if (!isSpawnPosSafe(world, pos) || !isAmbientVillageSafe(world, encounterType, pos)) return null;
        ShinobiNpcEntity.CustomEntity npc = ShinobiNpcEntity.createForTemplate(world, template.getId());
        npc.configure(template, level, target, encounterType);
        if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, pos, true, true)
                || !world.func_226669_j_(npc)) return null;
        // The callback runs only after placement and collision pass, but before the target is set
        // and before admission. It still runs when admission later fails.
        beforeWorldAdmission.accept(npc);
        npc.func_70624_b(target);
        return world.func_217376_c(npc) ? npc : null;
    }

    private static ShinobiNpcEntity.CustomEntity trySpawnMobileInColumnNearTarget(
            ServerWorld world, ServerPlayerEntity target, ShinobiNpcTemplate template, int level,
            String encounterType, int x, int z,
            Predicate<BlockPos> positionPredicate,
            Consumer<ShinobiNpcEntity.CustomEntity> beforeWorldAdmission) {
        int targetY = MathHelper.func_76128_c(target.func_226278_cu_());
        BlockPos column = new BlockPos(x, targetY, z);
        if (!world.func_175723_af().func_177746_a(column)
                || !world.func_175667_e(column)) return null;
        int surfaceY = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z);
        ShinobiNpcEntity.CustomEntity surface = trySpawnMobileAt(world, target, template, level, encounterType,
                new BlockPos(x, surfaceY, z), positionPredicate, beforeWorldAdmission);
        if (surface != null) return surface;
        for (int offset : TARGET_LAYER_SPAWN_Y_OFFSETS) {
            if (Math.abs(targetY + offset - surfaceY) > 2) continue;
            ShinobiNpcEntity.CustomEntity npc = trySpawnMobileAt(world, target, template, level, encounterType,
                    new BlockPos(x, targetY + offset, z), positionPredicate, beforeWorldAdmission);
            if (npc != null) return npc;
        }
        for (BlockPos fallback : safeMissionPositions(world, new BlockPos(x, targetY, z), 3)) {
            ShinobiNpcEntity.CustomEntity npc = trySpawnMobileAt(world, target, template, level, encounterType,
                    fallback, positionPredicate, beforeWorldAdmission);
            if (npc != null) return npc;
        }
        return null;
    }

    /**
     * The mission instance id is only null-checked, so an empty id passes while the other text
     * fields must be non-empty.
     */
    private static void requireMissionActorRequest(MissionActorSpawnRequest request, boolean requirePlacementStage) {
        if (request == null) {
            throw new IllegalArgumentException("Mission actor spawn requires a request.");
        }
        requireSpawnRequest(request.world, request.owner, request.template, "mission actor spawn");
        requireMissionText(request.encounterType, "encounter type");
        if (request.missionInstanceId == null) {
            throw new IllegalArgumentException("Mission actor spawn requires a mission instance id.");
        }
        requireMissionText(request.objectiveId, "objective id");
        requireMissionText(request.actorKey, "actor key");
        requireMissionText(request.teamId, "team id");
        // Generations start at 1, so 0 and negatives are rejected.
        if (request.materializationGeneration <= 0) {
            throw new IllegalArgumentException("Mission actor spawn requires a positive materialization generation.");
        }
        // A placement stage is satisfied by an authored position, a local anchor, or a fallback
        // participant together with an activation anchor. A participant without an anchor does not
        // count.
        if (requirePlacementStage && request.authoredPosition == null && request.localAnchor == null
                && (request.fallbackParticipant == null || request.activationAnchor == null)) {
            throw new IllegalArgumentException("Mission actor spawn requires at least one placement stage.");
        }
    }

    /**
     * This maps null to an empty string and trims. requireMissionText does not trim, so a
     * whitespace-only value passes that check.
     */
    private static String normalizedMissionText(String value) {
        return value == null ? "" : value.trim();
    }

    private static void requireMissionText(String value, String label) {
        if (value != null && !value.isEmpty()) {
            return;
        }
        throw new IllegalArgumentException("Mission actor spawn requires a non-empty " + label + ".");
    }

    /**
     * Missing inputs throw IllegalArgumentException. A template not active for spawning throws
     * IllegalStateException.
     */
    private static void requireSpawnRequest(ServerWorld world, ServerPlayerEntity target, ShinobiNpcTemplate template,
            String source) {
        requireWorldTarget(world, target, source);
        if (template == null) {
            throw new IllegalArgumentException(source + " requires an NPC template.");
        }
        if (!template.isActiveForSpawning()) {
            throw new IllegalStateException(source + " template is not active for spawning: " + template.getId());
        }
    }

    /**
     * This differs from requireSpawnRequest only in the template rule: it checks
     * isCommandSpawnAllowed instead of isActiveForSpawning.
     */
    private static void requireCommandSpawnRequest(ServerWorld world, ServerPlayerEntity target,
            ShinobiNpcTemplate template, String source) {
        requireWorldTarget(world, target, source);
        if (template == null) {
            throw new IllegalArgumentException(source + " requires an NPC template.");
        }
        if (!template.isCommandSpawnAllowed()) {
            throw new IllegalStateException(source + " template is not command-spawnable: " + template.getId());
        }
    }

    private static void requireWorldTarget(ServerWorld world, ServerPlayerEntity target, String source) {
        if (world == null) {
            throw new IllegalArgumentException(source + " requires a server world.");
        }
        if (target == null) {
            throw new IllegalArgumentException(source + " requires a target player.");
        }
        // The comparison is by reference, so the player must be in this exact world instance.
        if (target.field_70170_p != world) {
            throw new IllegalStateException(source + " target player is not in the provided world.");
        }
    }
}
