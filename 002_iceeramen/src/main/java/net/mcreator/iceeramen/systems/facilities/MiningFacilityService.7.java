package net.mcreator.iceeramen.systems.facilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.chunk.ChunkStatus;
import net.minecraft.world.chunk.IChunk;
import net.minecraft.world.server.ServerWorld;

/**
 * Both maps are keyed by player UUID. A player has at most one accepted interaction sequence and
 * one management session at a time.
 */
public final class MiningFacilityService {
    private static final Map<UUID, Integer> LAST_INTERACTION_SEQUENCE = new HashMap<>();
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();

    private enum InteractionMode {
        FRIENDLY,
        ADMIN_PENDING,
        HOSTILE
    }

    /**
     * Saves the player, forces the player data file to disk and checks that the
     * given marker root was written as expected.
     */
    private static boolean persistAndVerifyPlayerRoot(ServerPlayerEntity player, String markerRoot,
            CompoundNBT expectedRoot, String stage) {
        if (player == null || player.func_184102_h() == null || markerRoot == null || markerRoot.isEmpty()
                || expectedRoot == null || stage == null || stage.isEmpty()) {
            return false;
        }
        // The expected markers are snapshotted before the save, so later changes to expectedRoot
        // cannot affect the comparison.
        CompoundNBT expected = expectedRoot.func_74737_b();
        try (IceeServerDiagnostics.Scope barrier = IceeServerDiagnostics.beginCritical(
                "facility.mine.targeted_player_save_verify", 1L, stage)) {
            try (IceeServerDiagnostics.Scope save = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_player_save", 1L, stage)) {
                ServerTargetedPersistence.savePlayer(player);
            }
            File file = ServerTargetedPersistence.playerDataFile(player.func_184102_h(),
                    player.func_110124_au());
            // The save must have produced a regular file. A missing file fails verification.
            if (!file.isFile()) {
                return false;
            }
            try (IceeServerDiagnostics.Scope force = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_player_force",
                    IceeServerDiagnostics.isEnabled() ? file.length() : 0L, stage)) {
                if (!ServerTargetedPersistence.forceFile(file)) {
                    return false;
                }
            }
            try (IceeServerDiagnostics.Scope verify = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_player_verify",
                    IceeServerDiagnostics.isEnabled() ? file.length() : 0L, stage)) {
                CompoundNBT root = CompressedStreamTools.func_244263_a(file);
                CompoundNBT forgeData = root.func_74775_l("ForgeData");
                CompoundNBT persistedMarkers = forgeData.func_74775_l(markerRoot);
                // Only the markerRoot subtree under ForgeData in the reread file is compared, not
                // the whole player file.
                return expected.equals(persistedMarkers);
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Copies the facility raid loot progress and material debit markers between
     * player instances when the player entity is replaced.
     */
    public static void copyPlayerReceiptState(PlayerEntity original, PlayerEntity replacement) {
        if (original == null || replacement == null) {
            return;
        }

        CompoundNBT source = original.getPersistentData();
        CompoundNBT target = replacement.getPersistentData();
        // Tag type 10 is a compound, so a key holding another tag type is not copied. A key the
        // source lacks is left as it is on the replacement.
        if (source.func_150297_b("IceeRamenFacilityRaidLootProgress", 10)) {
            target.func_218657_a(
                    "IceeRamenFacilityRaidLootProgress",
                    source.func_74775_l("IceeRamenFacilityRaidLootProgress").func_74737_b());
        }
        if (source.func_150297_b("IceeRamenFacilityUpgradeMaterialDebits", 10)) {
            target.func_218657_a(
                    "IceeRamenFacilityUpgradeMaterialDebits",
                    source.func_74775_l("IceeRamenFacilityUpgradeMaterialDebits").func_74737_b());
        }
        if (source.func_150297_b("IceeRamenFacilityRepairMaterialDebits", 10)) {
            target.func_218657_a(
                    "IceeRamenFacilityRepairMaterialDebits",
                    source.func_74775_l("IceeRamenFacilityRepairMaterialDebits").func_74737_b());
        }
        if (source.func_150297_b("IceeRamenFacilityDefenseMaterialDebits", 10)) {
            target.func_218657_a(
                    "IceeRamenFacilityDefenseMaterialDebits",
                    source.func_74775_l("IceeRamenFacilityDefenseMaterialDebits").func_74737_b());
        }
    }

    public static void reject(ServerPlayerEntity player, @Nullable UUID facilityId, String message) {
        deny(player, facilityId, message);
    }


    /**
     * Resolves the facility the player is interacting with. Candidates in reach are
     * ordered by direct hit, distance to their interaction bounds, position and id.
     */
    @Nullable
    public static MiningFacilityTileEntity resolveInteractionTarget(World world, PlayerEntity player) {
        if (world == null || player == null || player.field_70170_p != world || !player.func_70089_S()
                || player.func_175149_v()) {
            return null;
        }

        MiningFacilityTileEntity best = null;
        boolean bestDirectHit = false;
        double bestDistance = Double.POSITIVE_INFINITY;
        Vector3d eye = player.func_174824_e(1.0F);
        MiningFacilityWorldData serverData = world instanceof ServerWorld
                ? MiningFacilityWorldData.get((ServerWorld) world)
                : null;
        // While the world index is quarantined, no facility resolves for any player.
        if (serverData != null && serverData.isQuarantined()) {
            return null;
        }

        for (MiningFacilityTileEntity tile : loadedFacilityRootsNear(world, player.func_233580_cy_())) {
            if (tile.isQuarantined()) {
                continue;
            }
            if (!tile.isInitialized() || tile.getFacilityId() == null
                    || tile.func_145831_w() != world) {
                continue;
            }
            MiningFacilityResource resource = tile.getResource();
            // The index check applies only on a server world. On a client, serverData is null and
            // the check is skipped.
            if (resource == null || serverData != null && !indexMatchesTile(serverData, tile)) {
                continue;
            }
            if (!MiningFacilityFootprint.canInteractFrom(
                    resource, tile.func_174877_v(), tile.getFacing(), player.func_174813_aQ())) {
                continue;
            }

            Vector3d directTarget = directInteractionTarget(world, player, tile, eye);
            boolean directHit = directTarget != null;
            // A facility that is not directly hit still qualifies if it is in line of sight of the
            // eye.
            if (!directHit && !hasFacilityLineOfSight(world, player, tile, eye)) {
                continue;
            }
            double distance = MiningFacilityFootprint.distanceSquaredToBounds(
                    MiningFacilityFootprint.interactionBounds(
                            resource, tile.func_174877_v(), tile.getFacing()),
                    eye);

            // The comparison breaks ties by position and facility id, so the chosen facility does
            // not depend on chunk or tile iteration order.
            if (best == null || MiningFacilityInteractionTargeting.compare(
                    directHit, distance, tile.func_174877_v(), tile.getFacilityId(),
                    bestDirectHit, bestDistance, best.func_174877_v(), best.getFacilityId()) < 0) {
                bestDistance = distance;
                bestDirectHit = directHit;
                best = tile;
            }
        }

        return best;
    }

    /** Resolves an independent facility root for creative component removal. */
    @Nullable
    public static MiningFacilityTileEntity resolveCreativeRemovalTarget(World world, PlayerEntity player) {
        if (world == null || player == null || player.field_70170_p != world || !player.func_70089_S()
                || player.func_175149_v() || !player.func_184812_l_()) {
            return null;
        }

        MiningFacilityTileEntity best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        Vector3d eye = player.func_174824_e(1.0F);
        MiningFacilityWorldData serverData = world instanceof ServerWorld
                ? MiningFacilityWorldData.get((ServerWorld) world)
                : null;
        if (serverData != null && serverData.isQuarantined()) {
            return null;
        }

        // The creative search widens the normal query radius by ceil(6.25) = 7 blocks.
        int padding = MiningFacilityFootprint.requiredInteractionRootQueryRadius()
                + (int) Math.ceil(6.25);
        for (MiningFacilityTileEntity tile : loadedFacilityRootsNear(world, player.func_233580_cy_(), padding)) {
            if (tile.isQuarantined()
                    || !tile.isInitialized() || tile.getFacilityId() == null
                    || tile.func_145831_w() != world
                    || tile.getResource() == null
                    || serverData != null && !indexMatchesTile(serverData, tile)) {
                continue;
            }

            Vector3d target = directInteractionTarget(world, player, tile, eye);
            if (target == null) {
                continue;
            }
            // The distance here is to the direct hit point, not to the interaction bounds, so only
            // facilities actually aimed at are candidates.
            double distance = target.func_72436_e(eye);
            if (best == null || MiningFacilityInteractionTargeting.compare(
                    true, distance, tile.func_174877_v(), tile.getFacilityId(),
                    true, bestDistance, best.func_174877_v(), best.getFacilityId()) < 0) {
                best = tile;
                bestDistance = distance;
            }
        }
        return best;
    }

    public static double creativeRemovalDistanceSquared(World world, PlayerEntity player, MiningFacilityTileEntity tile) {
        if (world == null || player == null || tile == null) {
            return Double.POSITIVE_INFINITY;
        }
        Vector3d eye = player.func_174824_e(1.0F);
        Vector3d target = directInteractionTarget(world, player, tile, eye);
        // Infinity signals that the player has no direct target on this facility.
        return target == null ? Double.POSITIVE_INFINITY : eye.func_72436_e(target);
    }

    /**
     * Collects facility tile entities in loaded chunks within the given horizontal
     * block radius of the center.
     */
    private static List<MiningFacilityTileEntity> loadedFacilityRootsNear(
            World world, BlockPos center) {
        return loadedFacilityRootsNear(
                world, center, MiningFacilityFootprint.requiredInteractionRootQueryRadius());
    }

    private static List<MiningFacilityTileEntity> loadedFacilityRootsNear(
            World world, BlockPos center, int radius) {
        if (world == null || center == null) {
            return Collections.emptyList();
        }
        // The radius is clamped to at least 1, so zero or negative input still scans the player's
        // own neighbourhood.
        radius = Math.max(1, radius);
        // The arithmetic shift floors toward negative infinity, so negative coordinates map to the
        // right chunk. With x = -5 and radius 4, (-9) >> 4 is -1. With x = 20 and radius 12, the
        // range runs from 8 >> 4 = 0 to 32 >> 4 = 2, which is chunks 0 through 2.
        int minChunkX = (center.func_177958_n() - radius) >> 4;
        int maxChunkX = (center.func_177958_n() + radius) >> 4;
        int minChunkZ = (center.func_177952_p() - radius) >> 4;
        int maxChunkZ = (center.func_177952_p() + radius) >> 4;

        List<MiningFacilityTileEntity> result = new ArrayList<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // The final false asks only for an already available chunk. Chunks not at the
                // requested status come back null and are skipped rather than loaded.
                IChunk chunk = world.func_217353_a(
                        chunkX, chunkZ, ChunkStatus.field_222617_m, false);
                if (chunk == null) {
                    continue;
                }
                // Every tile entity of each chunk is visited, so positions outside the square
                // around the center are filtered here, along with positions that are not loaded.
                for (BlockPos pos : chunk.func_203066_o()) {
                    if (Math.abs(pos.func_177958_n() - center.func_177958_n()) > radius
                            || Math.abs(pos.func_177952_p() - center.func_177952_p())
                                                            > radius
                                                            || !world.func_175667_e(pos)) {
                        continue;
                    }
                    TileEntity candidate = world.func_175625_s(pos);
                    if (candidate instanceof MiningFacilityTileEntity) {
                        result.add((MiningFacilityTileEntity) candidate);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks that a client-side interaction target still resolves to the same
     * initialized facility within the player's reach and sight.
     */
    public static boolean isClientInteractionTargetValid(
            World world, PlayerEntity player, UUID facilityId, BlockPos root) {
        if (world == null || player == null || facilityId == null || root == null
                || player.field_70170_p != world || !world.func_175667_e(root)
                || !player.func_70089_S() || player.func_175149_v()) {
            return false;
        }
        TileEntity candidate = world.func_175625_s(root);
        if (!(candidate instanceof MiningFacilityTileEntity)) {
            return false;
        }
        MiningFacilityTileEntity tile = (MiningFacilityTileEntity) candidate;
        return tile.isInitialized()
                && !tile.isQuarantined() && facilityId.equals(tile.getFacilityId())
                && validateReachAndSight(player, tile);
    }

    private static void startSession(
            ServerPlayerEntity player,
            MiningFacilityTileEntity tile,
            int sequence) {
        // Starting an interaction drops any management session the player still has open.
        MANAGEMENT_SESSIONS.remove(player.func_110124_au());
        MiningFacilityVillageAccess.refreshAuthoritative(player);
        ServerWorld world = (ServerWorld) player.field_70170_p;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        // The root index must be reconciled before any session state is created. Otherwise the
        // player is told to retry and nothing changes.
        if (!ensureRootIndexReconciledBeforeMutation(world, data, tile)) {
            sendInactiveSession(
                    player,
                    tile.getFacilityId(),
                    sequence,
                    "The facility state is still reconciling. Try again shortly.");
            return;
        }
        reconcileForAccess(world, tile);
        MiningFacilityDomainState state = tile.state();
        VillageMissionTypes.VillageId playerVillage = MiningFacilityVillageAccess.village(player);
        // Players of the Rain village cannot open a session on an NPC-managed facility.
        if (MiningFacilityOwnership.isNpcManaged(state)
                && playerVillage == VillageMissionTypes.VillageId.RAIN) {
            sendInactiveSession(
                    player,
                    state.getFacilityId(),
                    sequence,
                    "The Rain NPC faction operates this facility autonomously.");
            return;
        }
        boolean friendly = MiningFacilityOwnership.isOwnedBy(player, state);
        // Administrator mode applies only to players who do not own the facility. Owners are
        // always friendly.
        boolean administrator = !friendly && MiningFacilityVillageAccess.canAssignVillage(player);
        // A non-owner without assign rights needs a village to capture under.
        if (!friendly && !administrator && playerVillage == null) {
            sendInactiveSession(
                    player,
                    state.getFacilityId(),
                    sequence,
                    "A canonical village is required to capture this facility.");
            return;
        }
        InteractionMode mode = friendly
                ? InteractionMode.FRIENDLY
                : administrator ? InteractionMode.ADMIN_PENDING : InteractionMode.HOSTILE;
        long now = player.field_70170_p.func_82737_E();
        // Friendly and administrator sessions are refused while the raid phase locks management.
        // Hostile sessions go through the capture checks below instead.
        if (mode != InteractionMode.HOSTILE && state.getRaidState().getPhase().locksManagement()) {
            sendInactiveSession(
                    player,
                    state.getFacilityId(),
                    sequence,
                    "Collection is locked during capture or vulnerability.");
            return;
        }
        if (mode == InteractionMode.HOSTILE
                && (!state.isOperational()
                        || state.getRaidState().getPhase() == MiningFacilityRaidPhase.VULNERABLE
                        || state.getRaidState().getPhase() == MiningFacilityRaidPhase.RECOVERING
                        || state.getRaidState().isProtectedAt(now)
                        || hasUnsettledUpgrade(
                                MiningFacilityWorldData.get((ServerWorld) player.field_70170_p), state)
                        || hasAnyPendingDefensePurchase(
                                MiningFacilityWorldData.get((ServerWorld) player.field_70170_p),
                                state.getFacilityId()))) {
            sendInactiveSession(
                    player,
                    state.getFacilityId(),
                    sequence,
                    "This facility cannot be captured right now.");
            return;
        }
        if (mode == InteractionMode.HOSTILE
                && state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE) {
            // An idle facility is ticked once with no capture presence before the hostile session
            // begins.
            MiningFacilityRaidEngine.tick(
                    state, now, MiningFacilityRaidEngine.CapturePresence.none());
        }
        InteractionSession session = new InteractionSession(
                player.func_110124_au(),
                state.getFacilityId(),
                tile.func_174877_v(),
                sequence,
                now,
                mode,
                mode == InteractionMode.ADMIN_PENDING ? null : playerVillage,
                tile.getInteractionRevision());
        putInteractionSession(player.func_110124_au(), session);
        sendSessionProgress(player, tile, session, true, "");
    }

    private static String transitionAdministratorToCapture(
            ServerPlayerEntity player,
            MiningFacilityTileEntity tile,
            InteractionSession session,
            long now) {
        if (player == null || tile == null || session == null
                || session.mode != InteractionMode.ADMIN_PENDING) {
            return "The facility interaction is no longer valid.";
        }
        MiningFacilityVillageAccess.refreshAuthoritative(player);
        VillageMissionTypes.VillageId playerVillage = MiningFacilityVillageAccess.village(player);
        if (playerVillage == null) {
            return "A canonical village is required to capture this facility.";
        }
        MiningFacilityDomainState state = tile.state();
        VillageMissionTypes.VillageId ownerVillage = MiningFacilityOwnership.village(
                state.getOwnerVillageId());
        // An administrator cannot capture a facility already owned by their own village.
        if (ownerVillage == playerVillage) {
            return "Your village already owns this facility.";
        }
        if (!state.isOperational()
                || state.getRaidState().getPhase() == MiningFacilityRaidPhase.VULNERABLE
                || state.getRaidState().getPhase() == MiningFacilityRaidPhase.RECOVERING
                || state.getRaidState().isProtectedAt(now)
                || hasUnsettledUpgrade(
                        MiningFacilityWorldData.get((ServerWorld) player.field_70170_p), state)
                || hasAnyPendingDefensePurchase(
                        MiningFacilityWorldData.get((ServerWorld) player.field_70170_p),
                        state.getFacilityId())) {
            return "This facility cannot be captured right now.";
        }
        // This repeats the start-of-capture tick that a hostile session gets in startSession.
        if (state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE) {
            MiningFacilityRaidEngine.tick(
                    state, now, MiningFacilityRaidEngine.CapturePresence.none());
        }
        // The mode, village and hostile index are changed only after every check passes. An empty
        // return means success; any other return is the message shown to the player.
        session.mode = InteractionMode.HOSTILE;
        session.village = playerVillage;
        indexHostileSession(session);
        return "";
    }

    private static boolean acceptInteractionStartSequence(UUID playerId, int sequence) {
        // A sequence outside 1 to 1_000_000_000 is rejected before any stored state is read.
        if (playerId == null || sequence <= 0 || sequence > 1_000_000_000) {
            return false;
        }
        Integer previous = LAST_INTERACTION_SEQUENCE.get(playerId);
        if (previous != null) {
            // A start sequence is accepted only if it is exactly one more than the last accepted
            // value. After 1_000_000_000 the next one must be 1. So after 41 only 42 passes, and
            // after 1_000_000_000 only 1 passes. A player with no stored value may start at any
            // value from 1 to 1_000_000_000. A rejected sequence leaves the stored value
            // unchanged.
            int expected = previous.intValue() >= 1_000_000_000 ? 1 : previous.intValue() + 1;
            if (sequence != expected) {
                return false;
            }
        }
        LAST_INTERACTION_SEQUENCE.put(playerId, sequence);
        return true;
    }

    private static void openManagementSession(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        if (!isEligibleManager(player) || tile == null || !tile.isInitialized()
                || player.field_70170_p != tile.func_145831_w()
                || !World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())
                || !validateReachAndSight(player, tile)) {
            return;
        }
        MiningFacilityDomainState state = tile.state();
        // Both NPC management and a raid phase that locks management block this, even for
        // administrators.
        if (MiningFacilityOwnership.isNpcManaged(state)
                || !MiningFacilityOwnership.isOwnedBy(player, state)
                        && !MiningFacilityVillageAccess.canAssignVillage(player)
                || state.getRaidState().getPhase().locksManagement()) {
            return;
        }

        long now = player.field_70170_p.func_82737_E();
        MANAGEMENT_SESSIONS.put(
                player.func_110124_au(),
                new ManagementSession(
                        UUID.randomUUID(),
                        state.getFacilityId(),
                        tile.func_174877_v(),
                        "minecraft:overworld",
                        now,
                        now + 1200L,
                        tile.getManagementRevision(),
                        claimManagementSessionGeneration()));
    }

    private static long nextManagementSessionGeneration = 1L;

    private static long claimManagementSessionGeneration() {
        long claimed = nextManagementSessionGeneration;
        // The generation wraps from Long.MAX_VALUE back to 1, so a claimed generation is never
        // zero or negative.
        nextManagementSessionGeneration = claimed == Long.MAX_VALUE ? 1L : claimed + 1L;
        return claimed;
    }

    private static void cancelSession(ServerPlayerEntity player, int sequence, String message) {
        InteractionSession session = player == null ? null : removeInteractionSession(player.func_110124_au());
        // Without an active session, the client still receives an idle payload. A negative
        // sequence is sent as 0.
        if (session == null && player != null) {
            CompoundNBT payload = new CompoundNBT();
            payload.func_74757_a("active", false);
            payload.func_74778_a("state", "IDLE");
            payload.func_74768_a("sequence", Math.max(0, sequence));
            payload.func_74778_a("message", safeText(message));
            MiningFacilityNetwork.sendSession(player, payload);
        } else if (session != null) {
            sendSessionProgress(player, null, session, false, message);
        }
    }

}
