package net.mcreator.iceeramen.systems.facilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {
    /**
     * Set only around the block writes in placeStructure and reconcileStructure and removed in
     * finally.
     */
    private static final ThreadLocal<Boolean> STRUCTURE_MUTATION =
            new ThreadLocal<Boolean>() {
                @Override protected Boolean initialValue() { return Boolean.FALSE; }
            };

    private static final Map<UUID, InteractionSession> SESSIONS =
            new HashMap<UUID, InteractionSession>();
    private static final Map<UUID, Long> LAST_INTERACTION_START_TICK =
            new HashMap<UUID, Long>();
    private static final Set<UUID> INDEX_RECONCILED_THIS_PROCESS = new HashSet<UUID>();
    private static final Set<UUID> INDEX_RECONCILIATION_FAILURES_AUDITED = new HashSet<UUID>();
    private enum InteractionMode { FRIENDLY, ADMIN_PENDING, HOSTILE }

    private static final class PlacementValidation {
        private final boolean allowed;
        private final String reason;

        private PlacementValidation(boolean allowed, String reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        private static PlacementValidation allow() { return new PlacementValidation(true, ""); }
        private static PlacementValidation deny(String reason) {
            return new PlacementValidation(false, reason);
        }
    }

    private static boolean validateAndRememberManagementAccess(
            ServerPlayerEntity player, MiningFacilityTileEntity tile,
            ManagementSession session, long now) {
        // A failed reach or sight check leaves lastValidationTick unchanged.
        if (!validateReachAndSight(player, tile)) return false;
        session.lastValidationTick = now;
        return true;
    }

    /**
     * A start within 5 ticks of the last accepted one is rejected: previous 100 and now 104 is
     * refused, 105 passes. Rejected starts do not move the stored tick. A tick earlier than the
     * stored one is accepted and overwrites it.
     */
    private static boolean acceptInteractionStartRate(UUID playerId, long now) {
        if (playerId == null || now < 0L) return false;
        Long previous = LAST_INTERACTION_START_TICK.get(playerId);
        if (previous != null && now >= previous
                && now - previous < 5L) return false;
        LAST_INTERACTION_START_TICK.put(playerId, Long.valueOf(now));
        return true;
    }

    /**
     * Despite the name, recipients are owners, players in a hostile session on this facility, and
     * nearby eligible village members. A null world gives tick 0.
     */
    private static void sendRaidCardToOwner(
            MinecraftServer server, MiningFacilityTileEntity tile, boolean active) {
        if (server == null || tile == null || !tile.isInitialized()) return;
        MiningFacilityDomainState state = tile.state();
        long serverGameTick = tile.func_145831_w() == null
                ? 0L : tile.func_145831_w().func_82737_E();
        boolean visible = active || shouldShowRaidCard(state, serverGameTick);
        long phaseDeadline = raidCardDeadline(state, serverGameTick);
        for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
            boolean ownerView =
                    MiningFacilityOwnership.isOwnedBy(player, state);
            boolean activeTarget = isActiveRaidTarget(player.func_110124_au(), state.getFacilityId());
            if (!ownerView && !activeTarget && !isNearbyEligibleRaidViewer(player, tile, state)) continue;
            CompoundNBT payload = new CompoundNBT();
            payload.func_74757_a("active", visible);
            payload.func_186854_a("facility_id", state.getFacilityId());
            // A card that is not visible is always sent with state IDLE.
            payload.func_74778_a("state", visible ? raidCardState(state, serverGameTick) : "IDLE");
            payload.func_74778_a("resource", state.getResource().getSerializedName());
            payload.func_74778_a("location", facilityLocation(tile));
            payload.func_74778_a("owner_village",
                MiningFacilityOwnership.displayName(state.getOwnerVillageId()));
            String attacking = state.getRaidState().getCapturingVillage();
            // The locked capture village is used when no village is currently capturing; the field
            // is empty when neither exists.
            if (attacking == null) attacking = state.getRaidState().getLockedCaptureVillage();
            payload.func_74778_a("attacking_village", attacking == null ? "" : attacking);
            payload.func_74772_a("progress", state.getRaidState().getCaptureProgressTicks());
            payload.func_74772_a("required_ticks", 300L);
            // A negative deadline means none and gives 0. A past deadline also clamps to 0;
            // deadline 1200 at tick 1000 gives 200.
            long remaining = phaseDeadline < 0L ? 0L : Math.max(0L, phaseDeadline - serverGameTick);
            payload.func_74772_a("remaining_ticks", remaining);
            payload.func_74780_a("health", state.getHealth());
            payload.func_74780_a("max_health", state.getMaximumHealth());
            payload.func_74772_a("revision", state.getRevision());
            payload.func_74772_a("server_game_tick", serverGameTick);
            payload.func_74772_a("phase_ends_at_game_tick", phaseDeadline);
            payload.func_74772_a("protection_until_game_tick",
                    state.getRaidState().getProtectionUntilGameTick());
            payload.func_74772_a("raid_generation", state.getRaidState().getRaidGeneration());
            payload.func_74772_a("root_pos", tile.func_174877_v().func_218275_a());
            payload.func_74778_a("dimension", "minecraft:overworld");
            payload.func_74757_a("awaiting_repair", !state.isOperational());
            payload.func_74757_a("automatic_reconstruction",
                    state.hasFallbackAutoRepairScheduled());
            // 0 when no fallback repair is scheduled.
            payload.func_74772_a("reconstruction_ends_at", state.hasFallbackAutoRepairScheduled()
                    ? state.getReconstructionEndsAtGameTick() : 0L);
            payload.func_74757_a("owner_view", ownerView);
            payload.func_74757_a("active_target", activeTarget);
            payload.func_74768_a("visibility_lease_ticks", 60);
            MiningFacilityNetwork.sendSession(player, payload);
        }
    }

    /**
     * Visible when the facility is not operational, a raid phase is running, or protection lasts
     * beyond the current tick.
     */
    private static boolean shouldShowRaidCard(MiningFacilityDomainState state, long serverGameTick) {
        if (state == null || serverGameTick < 0L) return false;
        return !state.isOperational()
                || state.getRaidState().getPhase() != MiningFacilityRaidPhase.IDLE
                || state.getRaidState().getProtectionUntilGameTick() > serverGameTick;
    }

    /**
     * Awaiting repair outranks any raid phase; PROTECTED applies only while idle with live
     * protection.
     */
    private static String raidCardState(MiningFacilityDomainState state, long serverGameTick) {
        if (!state.isOperational()) return "AWAITING_REPAIR";
        if (state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE
                && state.getRaidState().getProtectionUntilGameTick() > serverGameTick) {
            return "PROTECTED";
        }
        return state.getRaidState().getPhase().name();
    }

    /**
     * Priority: scheduled reconstruction end, then -1 for a non-operational facility without one,
     * then the protection end while idle, then the phase end.
     */
    private static long raidCardDeadline(MiningFacilityDomainState state, long serverGameTick) {
        if (state == null) return -1L;
        if (state.hasFallbackAutoRepairScheduled()) {
            return state.getReconstructionEndsAtGameTick();
        }
        if (!state.isOperational()) return -1L;
        if (state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE
                && state.getRaidState().getProtectionUntilGameTick() > serverGameTick) {
            return state.getRaidState().getProtectionUntilGameTick();
        }
        return state.getRaidState().getPhaseEndsAtGameTick();
    }

    /**
     * True only for a HOSTILE session aimed at this exact facility.
     */
    private static boolean isActiveRaidTarget(UUID playerId, UUID facilityId) {
        InteractionSession session = playerId == null ? null : SESSIONS.get(playerId);
        return session != null && session.mode == InteractionMode.HOSTILE
                && facilityId != null && facilityId.equals(session.facilityId);
    }

    private static boolean isNearbyEligibleRaidViewer(ServerPlayerEntity player,
            MiningFacilityTileEntity tile, MiningFacilityDomainState state) {
        // Only living, non-spectator players in the facility's world who belong to a village
        // qualify.
        if (player == null || tile == null || state == null
                || player.field_70170_p != tile.func_145831_w() || !player.func_70089_S()
                || player.func_175149_v() || MiningFacilityVillageAccess.village(player) == null) {
            return false;
        }
        // The offsets measure from the block centre; 2304 is 48 squared, compared against the
        // squared distance.
        double centerX = tile.func_174877_v().func_177958_n() + 0.5D;
        double centerY = tile.func_174877_v().func_177956_o() + 0.5D;
        double centerZ = tile.func_174877_v().func_177952_p() + 0.5D;
        // Within 48 blocks of the facility root
        return player.func_70092_e(centerX, centerY, centerZ) <= 2304.0D;
    }

    private static void notifyOwner(MinecraftServer server, MiningFacilityTileEntity tile,
            String kind, String title, String message, String severity, int durationTicks,
            boolean persistent) {
        if (server == null || tile == null || !tile.isInitialized()) return;
        MiningFacilityDomainState state = tile.state();
        for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
            if (!MiningFacilityOwnership.isOwnedBy(player, state)) {
                continue;
            }
            CompoundNBT payload = new CompoundNBT();
            // The same kind at the same revision repeats the same notice id.
            payload.func_74778_a("notice_id", state.getFacilityId() + ":" + kind + ":" + state.getRevision());
            payload.func_186854_a("facility_id", state.getFacilityId());
            payload.func_74778_a("kind", kind);
            payload.func_74778_a("title", safeText(title));
            payload.func_74778_a("message", safeText(message));
            payload.func_74778_a("severity", severity);
            payload.func_74768_a("duration_ticks", durationTicks);
            payload.func_74757_a("persistent", persistent);
            payload.func_74778_a("location", facilityLocation(tile));
            payload.func_74778_a("resource", state.getResource().getSerializedName());
            payload.func_74778_a("owner_village",
                    MiningFacilityOwnership.displayName(state.getOwnerVillageId()));
            payload.func_74778_a("raid_phase", state.getRaidState().getPhase().name());
            payload.func_74780_a("health", state.getHealth());
            payload.func_74780_a("max_health", state.getMaximumHealth());
            MiningFacilityNetwork.sendNotice(player, payload);
        }
    }

    /**
     * One payload instance is sent to every online player, not only owners.
     */
    private static void invalidateFacilityClients(MinecraftServer server, UUID facilityId) {
        if (server == null || facilityId == null) return;
        CompoundNBT payload = new CompoundNBT();
        payload.func_74778_a("notice_id", "facility_invalidated:" + facilityId);
        payload.func_186854_a("facility_id", facilityId);
        payload.func_74778_a("kind", "facility_invalidated");
        payload.func_74757_a("clear", true);
        payload.func_74757_a("persistent", false);
        for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
            MiningFacilityNetwork.sendNotice(player, payload);
        }
    }

    private static void notifyPlayer(ServerPlayerEntity player, @Nullable UUID facilityId, String noticeId,
                                     String kind, String title, String message, String severity,
                                     int durationTicks, String location) {
        if (player == null) return;
        CompoundNBT payload = new CompoundNBT();
        payload.func_74778_a("notice_id", safeText(noticeId));
        if (facilityId != null) payload.func_186854_a("facility_id", facilityId);
        payload.func_74778_a("kind", safeText(kind));
        payload.func_74778_a("title", safeText(title));
        payload.func_74778_a("message", safeText(message));
        payload.func_74778_a("severity", safeText(severity));
        // The duration is raised to at least 20 ticks, so 5 becomes 20.
        payload.func_74768_a("duration_ticks", Math.max(20, durationTicks));
        payload.func_74757_a("persistent", false);
        payload.func_74778_a("location", safeText(location));
        MiningFacilityNetwork.sendNotice(player, payload);
    }

    private static void deny(ServerPlayerEntity player, @Nullable UUID facilityId, String message) {
        if (player == null) return;
        CompoundNBT payload = new CompoundNBT();
        // Two denials for the same facility in the same game tick share a notice id; "none" stands
        // in when there is no facility.
        payload.func_74778_a("notice_id", "facility_denied:" + player.field_70170_p.func_82737_E()
                + ":" + (facilityId == null ? "none" : facilityId));
        if (facilityId != null) payload.func_186854_a("facility_id", facilityId);
        payload.func_74778_a("kind", "denied");
        payload.func_74778_a("title", "Mining Facility");
        payload.func_74778_a("message", safeText(message));
        payload.func_74778_a("severity", "warning");
        payload.func_74768_a("duration_ticks", 80);
        payload.func_74757_a("persistent", false);
        MiningFacilityNetwork.sendNotice(player, payload);
    }

    private static PlacementValidation validatePlacement(ServerWorld world, MiningFacilityResource resource, BlockPos root,
                                         Direction facing) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        for (BlockPos pos : MiningFacilityFootprint.occupied(resource, root, facing)) {
            // Heights must lie in [0, world height) and the chunk must be loaded; the first
            // failing check decides the reason.
            if (pos.func_177956_o() < 0 || pos.func_177956_o() >= world.func_217301_I() || !world.func_175667_e(pos)) {
                return PlacementValidation.deny(
                        "The complete facility footprint must be inside loaded chunks.");
            }
            if (data.hasReservationAt(pos)) {
                return PlacementValidation.deny(
                        "The mining facility footprint intersects an active or pending facility reservation.");
            }
            BlockState existing = world.func_180495_p(pos);
            if (!existing.isAir(world, pos) && !existing.func_185904_a().func_76222_j()) {
                return PlacementValidation.deny("The mining facility needs a clear "
                        + MiningFacilityFootprint.dimensions(resource).width + "x"
                        + MiningFacilityFootprint.dimensions(resource).depth + " footprint.");
            }
        }
        // Each support position must be loaded and have a sturdy upward face.
        for (BlockPos support : MiningFacilityFootprint.support(resource, root, facing)) {
            if (!world.func_175667_e(support) || !world.func_180495_p(support)
                    .func_224755_d(world, support, Direction.UP)) {
                return PlacementValidation.deny("Every base column of the mining facility needs solid support.");
            }
        }
        return PlacementValidation.allow();
    }

    private static boolean placeStructure(ServerWorld world, MiningFacilityResource resource, BlockPos root,
                                          Direction facing, MiningFacilityDomainState state) {
        List<BlockPos> occupied = MiningFacilityFootprint.occupied(resource, root, facing);
        // Original blocks are captured before any write, in footprint order, so a rollback
        // restores the exact pre-placement blocks.
        Map<BlockPos, BlockState> originals = new LinkedHashMap<BlockPos, BlockState>();
        for (BlockPos pos : occupied) originals.put(pos, world.func_180495_p(pos));
        STRUCTURE_MUTATION.set(Boolean.TRUE);
        try {
            // Any failed write restores the original blocks of the whole footprint.
            BlockState rootState = MiningFacilityContent.rootBlock(resource).func_176223_P()
                    .func_206870_a(MiningFacilityContent.MiningFacilityRootBlock.FACING, facing);
            // The root is written first so its tile entity exists before the part blocks go in; a
            // failed write at any step rolls back the whole footprint.
            if (!world.func_180501_a(root, rootState, 178)) {
                restoreOriginals(world, originals);
                return false;
            }
            for (BlockPos pos : occupied) {
                if (pos.equals(root)) continue;
                if (!world.func_180501_a(pos, MiningFacilityContent.FACILITY_PART_BLOCK.func_176223_P(), 178)) {
                    restoreOriginals(world, originals);
                    return false;
                }
            }
            TileEntity tile = world.func_175625_s(root);
            if (!(tile instanceof MiningFacilityTileEntity)) {
                restoreOriginals(world, originals);
                return false;
            }
            ((MiningFacilityTileEntity) tile).initialize(state, facing);
            return true;
        } catch (RuntimeException exception) {
            restoreOriginals(world, originals);
            return false;
        } finally {
            // The flag is removed in every exit path, including rollbacks, so it never stays set
            // for later work on the same thread.
            STRUCTURE_MUTATION.remove();
        }
    }

    /**
     * Every captured position is rewritten, including ones that were never changed, and the
     * results of the writes are ignored.
     */
    private static void restoreOriginals(ServerWorld world, Map<BlockPos, BlockState> originals) {
        for (Map.Entry<BlockPos, BlockState> entry : originals.entrySet()) {
            world.func_180501_a(entry.getKey(), entry.getValue(), 3);
        }
    }

    /**
     * Refills missing part blocks in the current footprint and clears stale legacy parts. Unloaded
     * positions, solid non-replaceable blocks and positions claimed by another facility are left
     * alone. With a null facility id the ownership check and legacy cleanup are skipped.
     */
    private static void reconcileStructure(ServerWorld world, MiningFacilityTileEntity tile) {
        MiningFacilityResource resource = tile.getResource();
        if (resource == null) return;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        UUID facilityId = tile.getFacilityId();
        List<BlockPos> occupied = MiningFacilityFootprint.occupied(resource, tile.func_174877_v(), tile.getFacing());
        Set<BlockPos> currentFootprint = new HashSet<BlockPos>(occupied);
        STRUCTURE_MUTATION.set(Boolean.TRUE);
        try {
            for (BlockPos pos : occupied) {
                if (pos.equals(tile.func_174877_v()) || !world.func_175667_e(pos)) continue;
                BlockState state = world.func_180495_p(pos);
                if (state.func_177230_c() == MiningFacilityContent.FACILITY_PART_BLOCK) continue;
                if (!state.isAir(world, pos) && !state.func_185904_a().func_76222_j()) continue;
                if (facilityId != null && data.findOtherAt(facilityId, pos) != null) continue;
                world.func_180501_a(pos, MiningFacilityContent.FACILITY_PART_BLOCK.func_176223_P(), 178);
            }
            if (facilityId != null) {
                List<BlockPos> staleLegacyParts = new ArrayList<BlockPos>();
                for (BlockPos pos : MiningFacilityFootprint.legacyOccupied(
                        resource, tile.func_174877_v(), tile.getFacing())) {
                    if (currentFootprint.contains(pos) || !world.func_175667_e(pos)) continue;
                    // Only facility part blocks are collected at legacy positions; any other block
                    // there stays untouched.
                    if (world.func_180495_p(pos).func_177230_c() == MiningFacilityContent.FACILITY_PART_BLOCK) {
                        staleLegacyParts.add(pos);
                    }
                }
                if (!staleLegacyParts.isEmpty()) {
                    // Legacy parts outside the current footprint are cleared unless protected.
                    Set<BlockPos> protectedPositions = protectedCleanupPositions(
                            data, facilityId, staleLegacyParts);
                    for (BlockPos pos : staleLegacyParts) {
                        if (protectedPositions.contains(pos)) continue;
                        world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 178);
                    }
                }
            }
        } finally {
            STRUCTURE_MUTATION.remove();
        }
    }

    private static void ensureReceiver(ServerWorld world, MiningFacilityTileEntity tile) {
        ensureReceiver(world, tile, true);
    }

    /**
     * With auditDuplicates false, a correctly bound expected receiver ends the call early.
     * Otherwise every receiver for this facility near the footprint is checked, one is kept and
     * the rest are removed.
     */
    private static void ensureReceiver(ServerWorld world, MiningFacilityTileEntity tile,
            boolean auditDuplicates) {
        if (world == null || tile == null || tile.isQuarantined()
                || MiningFacilityWorldData.get(world).isQuarantined()) return;
        UUID facilityId = tile.getFacilityId();
        if (facilityId == null) return;
        MiningFacilityDamageReceiverEntity selected = null;
        UUID expected = tile.getReceiverId();
        if (expected != null) {
            Entity existing = world.func_217461_a(expected);
            if (existing instanceof MiningFacilityDamageReceiverEntity
                    && ((MiningFacilityDamageReceiverEntity) existing).isBoundTo(
                            facilityId, tile.func_174877_v(), tile.getResource(), tile.getFacing())) {
                selected = (MiningFacilityDamageReceiverEntity) existing;
                // Without a duplicate audit, a correctly bound receiver is enough.
                if (!auditDuplicates) return;
            }
        }
        // The interaction bounds are grown by one block on each side to catch receivers that
        // drifted slightly.
        AxisAlignedBB search = MiningFacilityFootprint
                .interactionBounds(tile.getResource(), tile.func_174877_v(), tile.getFacing()).func_186662_g(1.0D);
        List<MiningFacilityDamageReceiverEntity> receivers = world.func_175647_a(
                MiningFacilityDamageReceiverEntity.class, search,
                receiver -> facilityId.equals(receiver.getFacilityId()));
        for (MiningFacilityDamageReceiverEntity candidate : receivers) {
            // A bound expected receiver is already selected, so it wins and every other match is
            // removed; otherwise the first match is kept.
            if (selected == null) selected = candidate;
            else if (selected != candidate) candidate.func_70106_y();
        }
        if (selected == null) {
            selected = new MiningFacilityDamageReceiverEntity(MiningFacilityContent.DAMAGE_RECEIVER, world);
            selected.bind(facilityId, tile.func_174877_v(), tile.getResource(), tile.getFacing());
            world.func_217376_c(selected);
        } else {
            selected.bind(facilityId, tile.func_174877_v(), tile.getResource(), tile.getFacing());
        }
        // The tile always ends up pointing at whichever receiver was kept or spawned.
        tile.setReceiverId(selected.func_110124_au());
    }

    private static void persistIndexSnapshot(ServerWorld world, MiningFacilityTileEntity tile) {
        persistIndexSnapshot(world, tile, null, null);
    }

    /**
     * Encodes the tile state and publishes it to the index, requiring the update to be
     * accepted or identical.
     */
    private static boolean persistIndexSnapshotChecked(ServerWorld world,
            MiningFacilityTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) {
            return false;
        }
        try {
            // An encode failure is rethrown unchecked instead of returning false.
            byte[] stateImage = MiningFacilityStateCodec.encode(tile.state());
            return updateIndexSnapshot(world, tile, stateImage, true);
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Could not persist mining facility state image.", exception);
        }
    }

    /**
     * Publishes a prepared domain state to the index and persists it. On failure the
     * prior snapshot is restored and the data is marked dirty.
     */
    private static boolean persistPreparedDomainState(ServerWorld world,
            MiningFacilityWorldData data, MiningFacilityTileEntity tile,
            MiningFacilityDomainState expected, MiningFacilityDomainState prepared,
            String stage) {
        // The tile must still hold this exact expected instance and the facility ids must match; a
        // state replaced in the meantime makes the call a no-op returning false.
        if (world == null || data == null || tile == null || expected == null || prepared == null
                || stage == null || stage.isEmpty() || tile.state() != expected
                || !expected.getFacilityId().equals(prepared.getFacilityId())) {
            return false;
        }
        MiningFacilityWorldData.FacilityIndexEntry prior = data.get(expected.getFacilityId());
        // The prior entry is required because it is the only rollback target if publishing fails.
        if (prior == null || !indexMatchesTile(data, tile)) return false;
        try {
            byte[] preparedImage = MiningFacilityStateCodec.encode(prepared);
            boolean accepted = data.updateSnapshot(
                    expected.getFacilityId(), preparedImage, tile.getReceiverId());
            MiningFacilityWorldData.FacilityIndexEntry published =
                    data.get(expected.getFacilityId());
            boolean exact = published != null && Arrays.equals(
                    published.stateImage, preparedImage)
                    && sameUuid(published.receiverId, tile.getReceiverId());
            // Continuing when the update was accepted or byte-identical lets an unchanged image
            // count as success, but a snapshot that was accepted yet reads back differently still
            // falls through to the rollback below.
            if (!accepted && !exact) return false;
            // The reconciliation marks are cleared before persisting and are re-added only through
            // markPreparedDomainStateCommitted, so a rollback leaves this facility unreconciled.
            INDEX_RECONCILED_THIS_PROCESS.remove(expected.getFacilityId());
            INDEX_RECONCILIATION_FAILURES_AUDITED.remove(expected.getFacilityId());
            // Only an exact read-back is persisted; any other outcome restores the prior entry, so
            // the index never keeps an image that was not durably stored.
            if (exact && persistFacilityIndexState(
                    world, data, expected.getFacilityId(), published, null, stage)) {
                return true;
            }
            // Rollback writes back both the prior image and the prior receiver id, then marks the
            // world data dirty.
            data.updateSnapshot(expected.getFacilityId(), prior.stateImage, prior.receiverId);
            data.func_76185_a();
            return false;
        } catch (IOException | RuntimeException exception) {
            data.updateSnapshot(expected.getFacilityId(), prior.stateImage, prior.receiverId);
            data.func_76185_a();
            return false;
        }
    }

    /**
     * Records that the tile's state has been persisted to the index.
     */
    private static void markPreparedDomainStateCommitted(MiningFacilityTileEntity tile) {
        // Clearing the audited mark lets a later reconciliation failure for this facility be
        // audited again.
        if (tile == null || tile.getFacilityId() == null) return;
        tile.markIndexSnapshotPersisted();
        INDEX_RECONCILED_THIS_PROCESS.add(tile.getFacilityId());
        INDEX_RECONCILIATION_FAILURES_AUDITED.remove(tile.getFacilityId());
    }

}
