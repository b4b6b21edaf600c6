package net.mcreator.iceeramen.systems.pasture;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseController;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit;
import net.minecraft.block.BlockState;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {
    /**
     * Set only around the block writes in this class and removed in finally.
     */
    private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = new ThreadLocal<>();
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
    private static final Map<UUID, OperationalNoticeState> OPERATIONAL_NOTICES = new HashMap<>();
    private static final Map<UUID, String> RECOVERY_FAILURES = new HashMap<>();
    private static final Set<UUID> DURABLE_CLEANUP_TOMBSTONES = new HashSet<>();
    private static int activeRecoveryAuditCursor;
    private static int cleanupRecoveryAuditCursor;
    private static boolean auditCleanupNext;

    /**
     * Chosen from the two revisions and encoded images. DIVERGENT means equal revisions with
     * differing bytes, where neither side can win.
     */
    enum IndexSnapshotAuthority {
        INDEX_NEWER,
        LIVE_NEWER,
        IDENTICAL,
        DIVERGENT
    }

    /**
     * A null player, or a null or empty message, sends nothing.
     */
    public static void reject(ServerPlayerEntity player, @Nullable UUID pastureId, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.func_146105_b(new StringTextComponent(message), false);
        }
    }

    public static void creativeRemove(ServerPlayerEntity player, PastureWorldData.PastureIndexEntry claimedEntry) {
        if (player == null || claimedEntry == null) {
            return;
        }
        if (!(player.field_70170_p instanceof ServerWorld) || !player.func_184812_l_()
                || player.func_175149_v() || !player.func_70089_S()) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            return;
        }
        PastureWorldData data = PastureWorldData.get(world);
        if (data.isQuarantined()) {
            return;
        }
        PastureWorldData.PastureIndexEntry entry = data.get(claimedEntry.pastureId);
        // The caller's entry is only a claim. It is matched against the current index by id,
        // owner, root and facing, so a stale entry cannot remove a pasture that was moved or
        // reassigned. The root chunk must also be loaded.
        if (!sameIndexIdentity(entry, claimedEntry) || !world.func_175667_e(entry.rootPos)) {
            return;
        }
        TileEntity candidate = world.func_175625_s(entry.rootPos);
        if (!(candidate instanceof PastureTileEntity)) {
            return;
        }
        PastureTileEntity tile = (PastureTileEntity) candidate;
        if (!indexMatchesTile(entry, tile) || hasUnresolvedDurableTransaction(data, entry.pastureId)) {
            reject(player, entry.pastureId,
                    "This pasture has an unresolved transaction and cannot be removed yet.");
            return;
        }
        // Quarantine is checked again right before the audit and removal, after the receipt scan.
        if (data.isQuarantined()) {
            return;
        }
        auditPasture(world, StructureLifecycleAudit.Event.CREATIVE_CLAIM_VALIDATED,
                "creative_remove_authorized", entry, player, true, false,
                "source=creativeRemove");
        // An empty session message makes removal clear sessions silently instead of cancelling
        // them with a message.
        if (!removePastureWithoutLoot(world, data, entry, "")) {
            return;
        }

        CompoundNBT notice = new CompoundNBT();
        // pasture_id and facility_id carry the same id.
        notice.func_186854_a("pasture_id", entry.pastureId);
        notice.func_186854_a("facility_id", entry.pastureId);
        notice.func_74778_a("notice_id", entry.pastureId + ":pasture_removed");
        notice.func_74778_a("kind", "pasture_removed");
        notice.func_74778_a("title", "Pasture Removed");
        notice.func_74778_a("message", "Pasture removed for repositioning.");
        notice.func_74778_a("severity", "success");
        // 100 ticks is five seconds at 20 ticks per second.
        notice.func_74768_a("duration_ticks", 100);
        PastureNetwork.sendNotice(player, notice);
    }

    /**
     * Applies exactly the checks of creativeRemove, including the creative-mode requirement.
     */
    public static void adminRemove(ServerPlayerEntity player, PastureWorldData.PastureIndexEntry entry) {
        creativeRemove(player, entry);
    }

    private static boolean sameIndexIdentity(PastureWorldData.PastureIndexEntry left,
            PastureWorldData.PastureIndexEntry right) {
        return left != null && right != null && left.pastureId.equals(right.pastureId)
                && left.ownerId.equals(right.ownerId) && left.rootPos.equals(right.rootPos)
                && left.facing == right.facing;
    }

    /**
     * Fails closed. Null input, a receipt that fails validation, or an unknown Type all count as
     * unresolved. An upgrade must be "applied", and a raid needs all three flags plus status
     * "queued".
     */
    private static boolean hasUnresolvedDurableTransaction(PastureWorldData data, UUID pastureId) {
        if (data == null || pastureId == null) {
            return true;
        }
        for (Map.Entry<String, CompoundNBT> row : data.receiptsForPasture(pastureId, null).entrySet()) {
            CompoundNBT receipt = row.getValue();
            if (!PastureReceiptValidator.isValid(row.getKey(), receipt)) {
                return true;
            }
            String type = receipt.func_74779_i("Type");
            if ("upgrade".equals(type)) {
                if (!"applied".equals(receipt.func_74779_i("Status"))) {
                    return true;
                }
            } else if ("guard_upgrade".equals(type) || "boss_contract".equals(type)) {
                if (!isTerminalPurchaseReceipt(receipt)) {
                    return true;
                }
            } else if ("raid".equals(type)) {
                if (!(receipt.func_74767_n("DomainResolved")
                        && receipt.func_74767_n("RecipientValidated")
                        && receipt.func_74767_n("OutboxQueued")
                        && "queued".equals(receipt.func_74779_i("Status")))) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    private static boolean removePastureWithoutLoot(ServerWorld world, PastureWorldData data,
            PastureWorldData.PastureIndexEntry entry, String sessionMessage) {
        if (world == null || data == null || entry == null || data.isQuarantined()) {
            return false;
        }
        // Removal order matters: take the entry out of the active index, queue a cleanup
        // tombstone, then persist. No world, session or notice side effect runs until the
        // tombstone is durable.
        PastureWorldData.PastureIndexEntry removed = data.removeIfMatches(entry);
        if (removed == null) {
            return false;
        }
        data.queueCleanup(removed);
        // If the tombstone cannot be persisted, the removal is undone in memory and persisted
        // again. If that rollback also fails to persist, memory and disk may disagree, so this
        // throws instead of returning false.
        if (!persistAndVerifyPastureData(world, data, "cleanup_tombstone")) {
            data.completeCleanup(removed.pastureId);
            if (!data.register(removed) || !persistAndVerifyPastureData(world, data, "cleanup_tombstone_rollback")) {
                throw new IllegalStateException("Pasture removal rollback did not reach its durable index.");
            }
            return false;
        }
        // Ids enter this set only after their cleanup tombstone has been persisted and verified.
        DURABLE_CLEANUP_TOMBSTONES.add(removed.pastureId);
        FacilityDefenseController.retireRemovedPasture(world, removed.pastureId, removed.rootPos,
                "tier_one_pasture_destroyed");
        auditPasture(world, StructureLifecycleAudit.Event.REMOVAL_QUEUED,
                "active_index_retired_and_tombstoned", removed, null, false, true,
                "stateImageBytes=" + removed.stateImage.length + " sessionMessage=" + sessionMessage);
        clearRaidCard(world, removed.pastureId);
        if (sessionMessage != null && !sessionMessage.isEmpty()) {
            cancelPastureSessions(world.func_73046_m(), removed.pastureId, sessionMessage);
        } else {
            clearPastureSessionsSilently(removed.pastureId);
        }
        OPERATIONAL_NOTICES.remove(removed.pastureId);
        RECOVERY_FAILURES.remove(removed.pastureId);
        CreativeStructureRemovalService.invalidateStructure(removed.pastureId);
        broadcastPastureInvalidation(world, removed.pastureId);
        // When the footprint or entities are not loaded, the tombstone stays queued and the
        // cleanup audit in recoverLoadedWorldData replays it later.
        if (!cleanupLoadedEntry(world, data, removed) && !data.isCleanupAppliedLocally(removed.pastureId)) {
            auditPasture(world, StructureLifecycleAudit.Event.CLEANUP_DEFERRED,
                    "footprint_or_entities_not_fully_loaded", removed, null, false, true,
                    "cleanupWillReplay=true");
        }
        return true;
    }

    private static void clearPastureSessionsSilently(UUID pastureId) {
        if (pastureId == null) {
            return;
        }
        // Iterates over a copy of the keys because sessions are removed during the loop.
        for (UUID playerId : new ArrayList<>(SESSIONS.keySet())) {
            InteractionSession session = SESSIONS.get(playerId);
            if (session != null && pastureId.equals(session.pastureId)) {
                removeInteractionSession(playerId);
            }
        }
        MANAGEMENT_SESSIONS.entrySet().removeIf(row -> pastureId.equals(row.getValue().pastureId));
    }

    private static void broadcastPastureInvalidation(ServerWorld world, UUID pastureId) {
        if (world == null || pastureId == null) {
            return;
        }
        CompoundNBT payload = new CompoundNBT();
        payload.func_186854_a("pasture_id", pastureId);
        payload.func_186854_a("facility_id", pastureId);
        payload.func_74778_a("kind", "pasture_invalidated");
        payload.func_74757_a("clear", true);
        // Sent to every player in the server's player list, not only players in this world.
        for (ServerPlayerEntity recipient : world.func_73046_m().func_184103_al().func_181057_v()) {
            PastureNetwork.sendNotice(recipient, payload);
        }
    }

    /**
     * Handles at most one index entry per call, in the overworld only. If the preferred index has
     * nothing at its cursor, the other index is tried. The preference flips on every call whether
     * or not work was done, and data is persisted only when something durable changed.
     */
    static void recoverLoadedWorldData(ServerWorld world) {
        if (world == null || !World.field_234918_g_.equals(world.func_234923_W_())) {
            return;
        }
        PastureWorldData data = PastureWorldData.get(world);
        if (data.isQuarantined()) {
            return;
        }
        // Audits one entry per call, alternating which index is tried first.
        boolean durableChange;
        if (auditCleanupNext) {
            PastureWorldData.AuditEntry audit = data.cleanupAuditEntry(cleanupRecoveryAuditCursor);
            cleanupRecoveryAuditCursor = audit.getNextCursor();
            PastureWorldData.PastureIndexEntry entry = audit.getEntry();
            if (entry != null) {
                durableChange = cleanupLoadedEntry(world, data, entry);
            } else {
                audit = data.activeAuditEntry(activeRecoveryAuditCursor);
                activeRecoveryAuditCursor = audit.getNextCursor();
                // recoverLoadedEntry returns false for a null entry, so an empty active index
                // makes this a no-op.
                durableChange = recoverLoadedEntry(world, data, audit.getEntry());
            }
        } else {
            PastureWorldData.AuditEntry audit = data.activeAuditEntry(activeRecoveryAuditCursor);
            activeRecoveryAuditCursor = audit.getNextCursor();
            PastureWorldData.PastureIndexEntry entry = audit.getEntry();
            if (entry != null) {
                durableChange = recoverLoadedEntry(world, data, entry);
            } else {
                audit = data.cleanupAuditEntry(cleanupRecoveryAuditCursor);
                cleanupRecoveryAuditCursor = audit.getNextCursor();
                entry = audit.getEntry();
                durableChange = entry != null && cleanupLoadedEntry(world, data, entry);
            }
        }
        auditCleanupNext = !auditCleanupNext;
        if (durableChange) {
            persistAndVerifyPastureData(world, data, "bounded_recovery_checkpoint");
        }
    }

    /**
     * Returns true when the tile, block or index changed and needs a checkpoint. Returns false
     * whenever recovery is deferred, and nothing happens unless the whole footprint is loaded.
     */
    private static boolean recoverLoadedEntry(ServerWorld world, PastureWorldData data,
            @Nullable PastureWorldData.PastureIndexEntry entry) {
        if (entry == null || !isFootprintLoaded(world, entry)) {
            return false;
        }
        PastureDomainState image = decodeIndexState(entry);
        boolean durableChange = false;
        BlockState rootState = world.func_180495_p(entry.rootPos);
        TileEntity candidate = world.func_175625_s(entry.rootPos);
        if (rootState.func_177230_c() != PastureContent.PASTURE_BLOCK || !(candidate instanceof PastureTileEntity)) {
            if (!restoreRootFromIndex(world, entry)) {
                auditRecoveryDeferred(world, entry, "root_restore_deferred",
                        "rootState=" + rootState + " rootTile="
                                + (candidate == null ? "null" : candidate.getClass().getName()));
                return false;
            }
            // Restoring can replace both the block and its tile entity, so both are read again.
            rootState = world.func_180495_p(entry.rootPos);
            candidate = world.func_175625_s(entry.rootPos);
            durableChange = true;
        }
        // By this point candidate is a PastureTileEntity. Either the earlier check passed, or
        // restoreRootFromIndex returned true only after confirming one.
        PastureTileEntity tile = (PastureTileEntity) candidate;
        if (!tile.isInitialized()) {
            if (image == null || tile.isQuarantined()) {
                auditRecoveryDeferred(world, entry, tile.isQuarantined()
                        ? "tile_quarantined" : "uninitialized_without_valid_index_image",
                        "initialized=false imageDecoded=" + (image != null));
                return false;
            }
            tile.initialize(image, entry.facing);
            durableChange = true;
        } else if (tile.isQuarantined() || !entry.pastureId.equals(tile.getPastureId())) {
            auditRecoveryDeferred(world, entry, tile.isQuarantined() ? "tile_quarantined" : "tile_id_mismatch",
                    "tileId=" + tile.getPastureId());
            return false;
        } else if (!entry.ownerId.equals(tile.getOwnerId())) {
            PastureDomainState live = tile.state();
            if (image == null || image.getRevision() == live.getRevision()) {
                return false;
            }
            // The index is newer, so its owner is applied to the tile, but only when
            // isOwnerOnlyReplacement accepts the pair.
            if (image.getRevision() > live.getRevision()) {
                if (!isOwnerOnlyReplacement(live, image)
                        || !tile.commitOwnerReassignment(live, image)) {
                    return false;
                }
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                durableChange = true;
            } else {
                if (!isOwnerOnlyReplacement(image, live)) {
                    return false;
                }
                byte[] liveImage;
                try {
                    liveImage = PastureStateCodec.encode(live);
                } catch (IOException | RuntimeException exception) {
                    return false;
                }
                if (!data.reassignOwner(entry.pastureId, entry.ownerId, tile.getOwnerId(), liveImage)
                        || !persistAndVerifyPastureData(world, data, "owner_reassignment_recovery")) {
                    return false;
                }
                // After reassignment the index is read again. If the entry is gone, the durable
                // change has already happened, so this reports true.
                entry = data.get(entry.pastureId);
                if (entry == null) {
                    return true;
                }
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                durableChange = true;
            }
            ensureReceiver(world, tile, true);
            reconcileLivestock(world, tile);
        } else {
            if (tile.getFacing() != entry.facing) {
                // Facing in the index wins over the tile's facing.
                tile.initialize(tile.state().copy(), entry.facing);
                durableChange = true;
            }
            IndexSnapshotAuthority authority = reconcileIdentityMatchingRoot(world, data, entry, tile);
            if (authority == null) {
                return false;
            }
            // Only the two revision-ordered outcomes count as durable changes here. IDENTICAL
            // already persisted its own correction, if it needed one.
            durableChange |= authority == IndexSnapshotAuthority.INDEX_NEWER
                    || authority == IndexSnapshotAuthority.LIVE_NEWER;
            // Entry and image are re-read, because reconciliation may have rewritten the index
            // snapshot.
            entry = data.get(entry.pastureId);
            image = decodeIndexState(entry);
            if (entry == null || image == null || !indexMatchesTile(entry, tile)
                    || !sameDomainState(image, tile.state())) {
                return false;
            }
        }
        // For a resolved tier-one destruction, a true result from the raid receipt step ends
        // recovery here. Otherwise the index may have changed, so it is re-read, and a missing
        // entry stops recovery.
        if (tile.state().isResolvedTierOneDestruction()) {
            if (reconcilePendingRaidReceipt(world, tile)) {
                return durableChange;
            }
            durableChange = true;
            entry = data.get(tile.getPastureId());
            if (entry == null) {
                return durableChange;
            }
        }
        boolean indexMatches = indexMatchesTile(entry, tile);
        boolean footprintRepaired = indexMatches && repairLoadedStructure(world, entry);
        if (!indexMatches || !footprintRepaired) {
            auditRecoveryDeferred(world, entry, indexMatches ? "footprint_repair_failed" : "index_tile_mismatch",
                    "indexMatches=" + indexMatches + " footprintRepaired=" + footprintRepaired);
            return false;
        }
        // The root facing is corrected only after the footprint repair succeeds. Flag 3 both
        // notifies neighbours and sends the change to clients.
        if (rootState.func_235901_b_(PastureContent.PastureRootBlock.FACING)
                && rootState.func_177229_b(PastureContent.PastureRootBlock.FACING) != entry.facing) {
            // The flag is cleared in finally so an exception cannot leave it set for later block
            // writes on this thread.
            STRUCTURE_MUTATION.set(Boolean.TRUE);
            try {
                world.func_180501_a(entry.rootPos,
                        rootState.func_206870_a(PastureContent.PastureRootBlock.FACING, entry.facing), 3);
            } finally {
                STRUCTURE_MUTATION.remove();
            }
            durableChange = true;
        }
        persistIndexSnapshot(world, tile);
        RECOVERY_FAILURES.remove(entry.pastureId);
        return durableChange;
    }

    /**
     * Only overwrites a part block, air or a replaceable material at the root. Any other block is
     * left alone. A pasture block without its tile entity is never rebuilt.
     */
    private static boolean restoreRootFromIndex(ServerWorld world, PastureWorldData.PastureIndexEntry entry) {
        if (world == null || entry == null || !world.func_175667_e(entry.rootPos)) {
            return false;
        }
        PastureDomainState image = decodeIndexState(entry);
        if (image == null) {
            return false;
        }
        BlockState desired = PastureContent.PASTURE_BLOCK.func_176223_P()
                .func_206870_a(PastureContent.PastureRootBlock.FACING, entry.facing);
        STRUCTURE_MUTATION.set(Boolean.TRUE);
        try {
            TileEntity existing = world.func_175625_s(entry.rootPos);
            if (world.func_180495_p(entry.rootPos).func_177230_c() == PastureContent.PASTURE_BLOCK) {
                if (!(existing instanceof PastureTileEntity)) {
                    return false;
                }
            }
            BlockState existingState = world.func_180495_p(entry.rootPos);
            if (existingState.func_177230_c() == PastureContent.PASTURE_BLOCK) {
                if (existingState.func_235901_b_(PastureContent.PastureRootBlock.FACING)
                        && existingState.func_177229_b(PastureContent.PastureRootBlock.FACING) != entry.facing) {
                    world.func_180501_a(entry.rootPos, desired, 3);
                }
            } else if (existingState.func_177230_c() == PastureContent.PASTURE_PART_BLOCK
                    || existingState.isAir(world, entry.rootPos)
                    || existingState.func_185904_a().func_76222_j()) {
                if (!world.func_180501_a(entry.rootPos, desired, 3)) {
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            STRUCTURE_MUTATION.remove();
        }
        TileEntity restored = world.func_175625_s(entry.rootPos);
        if (!(restored instanceof PastureTileEntity)) {
            return false;
        }
        PastureTileEntity tile = (PastureTileEntity) restored;
        // A tile that is already initialized keeps its own state. The index image only seeds a
        // fresh one.
        if (!tile.isInitialized()) {
            tile.initialize(image, entry.facing);
        }
        if (!indexMatchesTile(entry, tile)) {
            return false;
        }
        tile.advanceManagementRevision();
        tile.invalidateInteractionSessions();
        tile.markStateChanged(true);
        ensureReceiver(world, tile, true);
        reconcileLivestock(world, tile);
        persistIndexSnapshot(world, tile);
        return true;
    }

    /**
     * Besides matching identity, the tile must be initialized and not quarantined.
     */
    private static boolean indexMatchesTile(PastureWorldData.PastureIndexEntry entry, PastureTileEntity tile) {
        return entry != null && tile != null && tile.isInitialized() && !tile.isQuarantined()
                && entry.pastureId.equals(tile.getPastureId())
                && entry.ownerId.equals(tile.getOwnerId())
                && entry.rootPos.equals(tile.func_174877_v())
                && entry.facing == tile.getFacing();
    }

    /**
     * Returns null whenever recovery is deferred. A placer mismatch is treated as an invalid index
     * image, not as a newer state.
     */
    @Nullable
    private static IndexSnapshotAuthority reconcileIdentityMatchingRoot(ServerWorld world, PastureWorldData data,
            PastureWorldData.PastureIndexEntry entry, PastureTileEntity tile) {
        if (world == null || data == null || !indexMatchesTile(entry, tile)) {
            return null;
        }
        PastureDomainState indexed = decodeIndexState(entry);
        PastureDomainState live = tile.state();
        final byte[] indexedImage;
        final byte[] liveImage;
        try {
            if (indexed == null || !live.getPlacerId().equals(indexed.getPlacerId())) {
                auditRecoveryDeferred(world, entry, "identity_matching_root_invalid_index_image",
                        "indexedDecoded=" + (indexed != null));
                return null;
            }
            // Both states are re-encoded, so the authority choice compares them in the same byte
            // form.
            indexedImage = PastureStateCodec.encode(indexed);
            liveImage = PastureStateCodec.encode(live);
        } catch (IOException | RuntimeException exception) {
            auditRecoveryDeferred(world, entry, "identity_matching_root_state_encode_failed",
                    "indexedRevision=" + (indexed == null ? -1L : indexed.getRevision())
                            + " liveRevision=" + live.getRevision());
            return null;
        }

        IndexSnapshotAuthority authority = chooseIndexSnapshotAuthority(
                live.getRevision(), liveImage, indexed.getRevision(), indexedImage);
        switch (authority) {
            case INDEX_NEWER:
                try {
                    // Even when the index is newer, the tile can reject the commit. Rejection is
                    // deferred rather than forced.
                    if (!tile.commitDomainState(live, indexed)) {
                        return null;
                    }
                } catch (IllegalArgumentException | IllegalStateException exception) {
                    auditRecoveryDeferred(world, entry, "identity_matching_root_newer_index_rejected",
                            "indexedRevision=" + indexed.getRevision()
                                    + " liveRevision=" + live.getRevision());
                    return null;
                }
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                if (!persistAndVerifyAuthoritativeSnapshot(world, data, entry, tile, indexedImage)) {
                    return null;
                }
                RECOVERY_FAILURES.remove(entry.pastureId);
                return authority;
            case LIVE_NEWER:
                if (!persistAndVerifyAuthoritativeSnapshot(world, data, entry, tile, liveImage)) {
                    return null;
                }
                RECOVERY_FAILURES.remove(entry.pastureId);
                return authority;
            case IDENTICAL:
                // Identical states still rewrite the snapshot if the stored bytes differ from a
                // fresh encoding or the receiver id changed.
                if ((!Arrays.equals(entry.stateImage, indexedImage)
                                || !sameReceiver(entry.receiverId, tile.getReceiverId()))
                        && !persistAndVerifyAuthoritativeSnapshot(world, data, entry, tile, liveImage)) {
                    return null;
                }
                RECOVERY_FAILURES.remove(entry.pastureId);
                return authority;
            default:
                auditRecoveryDeferred(world, entry, "identity_matching_root_equal_revision_divergence",
                        "revision=" + live.getRevision() + " liveBytes=" + liveImage.length
                                + " indexedBytes=" + indexedImage.length);
                return null;
        }
    }

    /**
     * Persists, then reads the entry back and decodes it to confirm it matches the live tile. Only
     * after that check passes is the snapshot recorded as persisted on the tile.
     */
    private static boolean persistAndVerifyAuthoritativeSnapshot(ServerWorld world, PastureWorldData data,
            PastureWorldData.PastureIndexEntry prior, PastureTileEntity tile, byte[] image) {
        if (!data.updateSnapshot(prior.pastureId, tile.getReceiverId(), image)) {
            auditRecoveryDeferred(world, prior, "authoritative_snapshot_update_rejected",
                    "liveRevision=" + tile.state().getRevision());
            return false;
        }
        if (!persistAndVerifyPastureData(world, data, "authoritative_snapshot")) {
            return false;
        }
        PastureWorldData.PastureIndexEntry refreshed = data.get(prior.pastureId);
        PastureDomainState verified = decodeIndexState(refreshed);
        if (refreshed == null || verified == null || !indexMatchesTile(refreshed, tile)
                || !sameDomainState(verified, tile.state())) {
            auditRecoveryDeferred(world, prior, "authoritative_snapshot_verification_failed",
                    "liveRevision=" + tile.state().getRevision());
            return false;
        }
        tile.recordIndexSnapshotPersisted();
        return true;
    }

}
