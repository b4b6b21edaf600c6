package net.mcreator.iceeramen.systems.facilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {

    /**
     * Facility ids treated as settled for this process lifetime; this set is never persisted. The
     * active-entry pass skips a settled id unless its tile has a snapshot pending and no failure
     * has been audited for it.
     */
    private static final Set<UUID> INDEX_RECONCILED_THIS_PROCESS = new HashSet<>();
    /**
     * Ids whose reconciliation failure has already been audited. Any later successful
     * reconciliation branch removes the id, so a new failure is audited again.
     */
    private static final Set<UUID> INDEX_RECONCILIATION_FAILURES_AUDITED = new HashSet<>();

    /** Cleanup tombstones whose active-index retirement could not yet be made durable. */
    private static final Set<UUID> CLEANUP_INDEX_PERSISTENCE_PENDING = new HashSet<>();

    /** Stormsteel cleanup retirement reached durable storage during this process lifetime. */
    private static final Set<UUID> STORMSTEEL_CLEANUP_PERSISTED_THIS_PROCESS = new HashSet<>();

    /**
     * Result of comparing the live tile state with the indexed snapshot. Revision decides first,
     * and the encoded images are compared only when revisions are equal.
     */
    enum IndexSnapshotAuthority {
        INDEX_NEWER,
        LIVE_NEWER,
        IDENTICAL,
        DIVERGENT
    }

    /**
     * Labels for ore-transfer diagnostic scopes. This file opens only the STATE_ENCODING,
     * INDEX_UPDATE and INDEX_SNAPSHOT scopes.
     */
    private enum OreTransferPhase {
        ACCESS_RECONCILE,
        PRODUCTION_REBASE,
        INVENTORY_PLAN,
        DOMAIN_PREPARE,
        INVENTORY_APPLY,
        INVENTORY_ROLLBACK,
        INVENTORY_COMMIT,
        DOMAIN_COMMIT,
        REVISION_INVALIDATION,
        STATE_ENCODING,
        INDEX_UPDATE,
        INDEX_SNAPSHOT,
        RESPONSE_SNAPSHOT,
        PACKET_SEND
    }

    private static final class StructureRemovalResult {
        /** A complete structural scan or removal finished without leaving the footprint occupied. */
        private final boolean complete;

        /** A block change was made; the persisted cleanup entry is then not completed locally. */
        private final boolean mutated;

        private StructureRemovalResult(boolean complete, boolean mutated) {
            this.complete = complete;
            this.mutated = mutated;
        }

        private static StructureRemovalResult complete(boolean mutated) {
            return new StructureRemovalResult(true, mutated);
        }
    }

    /**
     * Non-ore actions always report success, even if the index write fails. Ore transfers report
     * the write result, and their outer scope's workload is set to the encoded size.
     */
    private static boolean persistIndexSnapshotForAction(
            ServerWorld world,
            MiningFacilityTileEntity tile,
            MiningFacilityNetwork.FacilityAction action
    ) {
        if (!isOreTransferAction(action)) {
            persistIndexSnapshot(world, tile);
            return true;
        }

        try (IceeServerDiagnostics.Scope snapshot = IceeServerDiagnostics.begin(
                oreTransferOperation(action, OreTransferPhase.INDEX_SNAPSHOT),
                0L,
                "encoded_state_bytes")) {
            return persistIndexSnapshot(world, tile, snapshot, action);
        }
    }

    /**
     * Returns false for a null world or tile, or for an uninitialized tile. For an ore transfer it
     * returns the index update result; otherwise that result is ignored and true is returned.
     * Encoding failures are rethrown unchecked.
     */
    private static boolean persistIndexSnapshot(
            ServerWorld world,
            MiningFacilityTileEntity tile,
            @Nullable IceeServerDiagnostics.Scope diagnosticScope,
            @Nullable MiningFacilityNetwork.FacilityAction oreTransferAction
    ) {
        if (world == null || tile == null || !tile.isInitialized()) {
            return false;
        }
        try {
            byte[] stateImage;
            if (isOreTransferAction(oreTransferAction)) {
                try (IceeServerDiagnostics.Scope encode = IceeServerDiagnostics.begin(
                        oreTransferOperation(oreTransferAction, OreTransferPhase.STATE_ENCODING),
                        0L,
                        "encoded_state_bytes")) {
                    stateImage = MiningFacilityStateCodec.encode(tile.state());
                    encode.workload(stateImage.length);
                }
            } else {
                stateImage = MiningFacilityStateCodec.encode(tile.state());
            }
            if (diagnosticScope != null) {
                diagnosticScope.workload(stateImage.length);
            }
            if (isOreTransferAction(oreTransferAction)) {
                try (IceeServerDiagnostics.Scope update = IceeServerDiagnostics.begin(
                        oreTransferOperation(oreTransferAction, OreTransferPhase.INDEX_UPDATE),
                        stateImage.length,
                        "encoded_state_bytes")) {
                    return updateIndexSnapshot(world, tile, stateImage, true);
                }
            }
            updateIndexSnapshot(world, tile, stateImage, false);
            return true;
        } catch (IOException exception) {
            throw new IllegalStateException("Could not persist mining facility state image.", exception);
        }
    }

    /**
     * Runs two passes: cleanup tombstones first, then active entries. A quarantined index is left
     * entirely untouched.
     */
    private static void reconcileIndex(ServerWorld world) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined()) {
            return;
        }
        for (MiningFacilityWorldData.FacilityIndexEntry cleanup : data.cleanupEntriesForReconciliation()) {
            // A tombstone wins over an active entry with the same id. The id's settled and audited
            // flags are cleared, and its retirement stays pending until it is written durably.
            MiningFacilityWorldData.FacilityIndexEntry duplicateActive = data.remove(cleanup.facilityId);
            if (duplicateActive != null) {
                INDEX_RECONCILED_THIS_PROCESS.remove(cleanup.facilityId);
                INDEX_RECONCILIATION_FAILURES_AUDITED.remove(cleanup.facilityId);
                CLEANUP_INDEX_PERSISTENCE_PENDING.add(cleanup.facilityId);
                auditFacility(world, StructureLifecycleAudit.Event.RECOVERY_RETIREMENT,
                        "cleanup_tombstone_won_over_active_index", duplicateActive, null, false, true,
                        "cleanupId=" + cleanup.facilityId);
            }
            // Pending status survives failed writes, so a failed write is retried on a later pass.
            // Each step that fails skips the block removal below, so no blocks change before the
            // index and stormsteel retirement are durable.
            if (CLEANUP_INDEX_PERSISTENCE_PENDING.contains(cleanup.facilityId)) {
                if (!persistFacilityIndexState(world, data, cleanup.facilityId,
                        null, cleanup, "cleanup_tombstone_active_retired")) {
                    continue;
                }
                CLEANUP_INDEX_PERSISTENCE_PENDING.remove(cleanup.facilityId);
            }
            // The stormsteel retirement is written at most once per id per process. If the
            // stormsteel data is quarantined, the structure is left in place.
            if (!STORMSTEEL_CLEANUP_PERSISTED_THIS_PROCESS.contains(cleanup.facilityId)) {
                StormsteelFacilityWorldData stormsteel = StormsteelFacilityWorldData.get(world);
                if (stormsteel.isQuarantined()) {
                    continue;
                }
                stormsteel.remove(cleanup.facilityId);
                if (!persistStormsteelFacilityAbsence(
                        world,
                        stormsteel,
                        cleanup.facilityId,
                        "cleanup_stormsteel_retired")) {
                    continue;
                }
                STORMSTEEL_CLEANUP_PERSISTED_THIS_PROCESS.add(cleanup.facilityId);
            }
            StructureRemovalResult removal = removeStructure(world, cleanup);
            // The mutation is recorded even when removal is incomplete, so a later complete pass
            // still keeps the tombstone.
            if (removal.mutated) {
                data.markCleanupMutatedLocally(cleanup.facilityId);
            }
            if (!removal.complete) {
                continue;
            }
            if (removal.mutated || data.wasCleanupQueuedLocally(cleanup.facilityId)
                    || data.wasCleanupMutatedLocally(cleanup.facilityId)) {
                // Local block changes are not yet verified on disk; keep the tombstone
                // so that a later restart verifies the footprint's absence.
                data.markCleanupAppliedLocally(cleanup.facilityId);
                auditFacility(world, StructureLifecycleAudit.Event.CLEANUP_DEFERRED,
                        "cleanup_applied_tombstone_retained", cleanup, null, false, true,
                        "globalChunkFlush=false restartVerification=true");
            } else {
                // The tombstone is dropped only when no block was ever changed locally, meaning
                // the footprint was already absent.
                data.completeCleanup(cleanup.facilityId);
                if (!persistFacilityIndexState(
                        world,
                        data,
                        cleanup.facilityId,
                        null,
                        null,
                        "cleanup_tombstone_completed")) {
                    // Do not forget the tombstone after a failed durable write; queue it again.
                    data.queueCleanup(cleanup);
                    continue;
                }
                // The stormsteel flag is cleared only after completion. If the id is queued again,
                // its stormsteel retirement is written again.
                STORMSTEEL_CLEANUP_PERSISTED_THIS_PROCESS.remove(cleanup.facilityId);
                auditFacility(world, StructureLifecycleAudit.Event.CLEANUP_COMPLETED,
                        "persisted_footprint_verified_absent", cleanup, null, false, false,
                        "globalChunkFlush=false localMutation=false");
            }
        }
        for (MiningFacilityWorldData.FacilityIndexEntry entry : data.entries()) {
            if (!world.func_175667_e(entry.rootPos)) {
                continue;
            }
            MiningFacilityTileEntity existing = resolveTile(world, entry.facilityId, entry.rootPos);
            if (existing != null) {
                // Skipping settled ids avoids re-encoding on every pass. An id that already has an
                // audited failure is skipped even with a snapshot pending, so its failure is not
                // retried or audited again.
                boolean settled = INDEX_RECONCILED_THIS_PROCESS.contains(entry.facilityId);
                boolean unresolvedFailure = INDEX_RECONCILIATION_FAILURES_AUDITED.contains(entry.facilityId);
                if (settled && (!existing.isIndexSnapshotPending() || unresolvedFailure)) {
                    continue;
                }
                reconcileIdentityMatchingRoot(world, data, entry, existing);
                continue;
            }

            MiningFacilityDomainState recovered = null;
            MiningFacilityResource resource = null;
            Throwable recoveryFailure = null;
            try {
                // An empty state image counts as unrecoverable, and the facility is retired
                // without loot.
                recovered = entry.stateImage.length == 0 ? null : MiningFacilityStateCodec.decode(entry.stateImage);
            } catch (IOException | RuntimeException exception) {
                recoveryFailure = exception;
            }
            try {
                resource = MiningFacilityResource.fromSerializedName(entry.resourceId);
            } catch (IllegalArgumentException exception) {
                // A decode failure takes precedence over a resource-name failure as the recorded
                // cause.
                if (recoveryFailure == null) {
                    recoveryFailure = exception;
                }
            }
            // The decoded state must match the entry's id, resource and owner; otherwise the
            // facility is removed without loot.
            if (recovered == null || resource == null
                    || !entry.facilityId.equals(recovered.getFacilityId())
                    || recovered.getResource() != resource
                    || !entry.ownerId.equals(recovered.getOwnerVillageId())) {
                String recoveryDetail = "stateImageBytes=" + entry.stateImage.length
                        + " stateImageEmpty=" + (entry.stateImage.length == 0)
                        + " recovered=" + (recovered != null)
                        + " resourceDecoded=" + (resource != null)
                        + " idMatches=" + (recovered != null && entry.facilityId.equals(recovered.getFacilityId()))
                        + " resourceMatches=" + (recovered != null && resource != null && recovered.getResource() == resource)
                        + " ownerMatches=" + (recovered != null && entry.ownerId.equals(recovered.getOwnerVillageId()))
                        + " rootState=" + world.func_180495_p(entry.rootPos)
                        + " rootTile=" + (world.func_175625_s(entry.rootPos) == null
                                ? "null" : world.func_175625_s(entry.rootPos).getClass().getName());
                if (recoveryFailure == null) {
                    auditFacility(world, StructureLifecycleAudit.Event.RECOVERY_RETIREMENT,
                            "invalid_or_missing_recovery_identity", entry, null, true, false,
                            recoveryDetail);
                } else {
                    StructureLifecycleAudit.recordFailure(world, StructureLifecycleAudit.Event.RECOVERY_RETIREMENT,
                            "recovery_decode_failed", "mining_facility",
                            entry.facilityId, entry.resourceId, entry.ownerId, entry.rootPos, entry.facing,
                            true, false, recoveryDetail, recoveryFailure);
                }
                removeFacilityWithoutLoot(world, entry);
                continue;
            }
            TileEntity tile = world.func_175625_s(entry.rootPos);
            // A quarantined tile is left alone and retried on a later pass.
            if (tile instanceof MiningFacilityTileEntity && ((MiningFacilityTileEntity) tile).isQuarantined()) {
                continue;
            }
            if (tile instanceof MiningFacilityTileEntity
                    && ((MiningFacilityTileEntity) tile).isInitialized()
                    && entry.facilityId.equals(((MiningFacilityTileEntity) tile).getFacilityId())) {
                reconcileOwnerAssignmentCrashSplit(
                        world, data, entry, (MiningFacilityTileEntity) tile, recovered);
                continue;
            }
            // An uninitialized tile at the root adopts the recovered state rather than having the
            // structure placed again.
            if (tile instanceof MiningFacilityTileEntity && !((MiningFacilityTileEntity) tile).isInitialized()) {
                ((MiningFacilityTileEntity) tile).initialize(recovered, entry.facing);
                reconcileStructure(world, (MiningFacilityTileEntity) tile);
                ensureReceiver(world, (MiningFacilityTileEntity) tile);
                continue;
            }
            // If the footprint check or placement fails, the entry is kept and retried on a later
            // pass.
            if (!isRecoverableFootprint(world, resource, entry)
                    || !placeStructure(world, resource, entry.rootPos, entry.facing, recovered)) {
                continue;
            }
            // The tile is looked up again because placement may have replaced the one read above.
            tile = world.func_175625_s(entry.rootPos);
            if (tile instanceof MiningFacilityTileEntity) {
                ensureReceiver(world, (MiningFacilityTileEntity) tile);
                persistIndexSnapshot(world, (MiningFacilityTileEntity) tile);
            }
        }
    }

    /**
     * Reconciles an index entry with an initialized tile at the root that carries the same
     * facility id. Quarantined or uninitialized tiles are ignored.
     */
    private static void reconcileIdentityMatchingRoot(
            ServerWorld world,
            MiningFacilityWorldData data,
            MiningFacilityWorldData.FacilityIndexEntry entry,
            MiningFacilityTileEntity tile
    ) {
        if (world == null || data == null || entry == null || tile == null
                || !tile.isInitialized() || tile.isQuarantined()) {
            return;
        }
        // With no stored image, the live state becomes the index snapshot.
        if (entry.stateImage.length == 0) {
            INDEX_RECONCILIATION_FAILURES_AUDITED.remove(entry.facilityId);
            persistIndexSnapshot(world, tile);
            return;
        }

        MiningFacilityDomainState indexedState;
        byte[] indexedImage;
        byte[] liveImage;
        try {
            indexedState = MiningFacilityStateCodec.decode(entry.stateImage);
            // Identity mismatches are audited and nothing is changed.
            if (!entry.facilityId.equals(indexedState.getFacilityId())
                    || !entry.resourceId.equals(indexedState.getResource().getSerializedName())
                    || !entry.ownerId.equals(indexedState.getOwnerVillageId())) {
                auditIndexReconciliationFailure(world, entry,
                        "identity_matching_root_invalid_index_identity",
                        "indexedRevision=" + indexedState.getRevision(), null);
                return;
            }
            // The indexed state is re-encoded so both images are compared in the same encoding,
            // not as raw stored bytes.
            indexedImage = MiningFacilityStateCodec.encode(indexedState);
            liveImage = MiningFacilityStateCodec.encode(tile.state());
        } catch (IOException | RuntimeException exception) {
            auditIndexReconciliationFailure(world, entry, "identity_matching_root_state_decode_failed",
                    "stateImageBytes=" + entry.stateImage.length, exception);
            return;
        }

        // The newer revision wins; equal revisions with different images may only differ in passive cursors.
        MiningFacilityDomainState liveState = tile.state();
        IndexSnapshotAuthority authority = chooseIndexSnapshotAuthority(
                liveState.getRevision(), liveImage,
                indexedState.getRevision(), indexedImage);
        switch (authority) {
            case INDEX_NEWER: {
                try {
                    // A false return leaves both the tile and the index unchanged, and no failure
                    // is audited.
                    if (!tile.commitDomainState(liveState, indexedState)) {
                        return;
                    }
                } catch (IllegalArgumentException | IllegalStateException exception) {
                    auditIndexReconciliationFailure(world, entry,
                            "identity_matching_root_newer_index_rejected",
                            "liveRevision=" + liveState.getRevision()
                            + " indexedRevision=" + indexedState.getRevision(), exception);
                    return;
                }
                INDEX_RECONCILIATION_FAILURES_AUDITED.remove(entry.facilityId);
                // After adopting the indexed state, the tile refreshes its revision, sessions,
                // structure and receiver, and then writes the snapshot back.
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                reconcileStructure(world, tile);
                ensureReceiver(world, tile);
                persistIndexSnapshot(world, tile);
                return;
            }
            case LIVE_NEWER: {
                INDEX_RECONCILIATION_FAILURES_AUDITED.remove(entry.facilityId);
                // The live state overwrites the stale snapshot.
                persistIndexSnapshot(world, tile);
                return;
            }
            case IDENTICAL: {
                INDEX_RECONCILIATION_FAILURES_AUDITED.remove(entry.facilityId);
                // Only an identical match marks the id as settled.
                INDEX_RECONCILED_THIS_PROCESS.add(entry.facilityId);
                if (tile.isIndexSnapshotPending()) {
                    persistIndexSnapshot(world, tile);
                }
                return;
            }
            case DIVERGENT:
                MiningFacilityDomainState merged = mergePassiveCursorOnlyDivergence(
                        liveState, indexedState);
                if (merged != null) {
                    // The merged state is persisted before the tile commits it, so a failed write
                    // leaves the tile unchanged.
                    if (persistPreparedDomainState(world, data, tile, liveState, merged,
                            "passive_cursor_reconciliation")
                            && tile.commitDomainState(liveState, merged)) {
                        markPreparedDomainStateCommitted(tile);
                        tile.markStateChanged(false);
                    }
                    return;
                }
                // An unmergeable divergence falls through to the audit below.
                break;
            default:
                break;
        }

        auditIndexReconciliationFailure(world, entry, "identity_matching_root_equal_revision_divergence",
                "revision=" + liveState.getRevision()
                + " liveBytes=" + liveImage.length
                + " indexedBytes=" + indexedImage.length, null);
    }

    /**
     * Merges two states with equal revisions that differ only in raid and production clocks. It
     * returns null if anything else differs, if the revisions differ, or if any step throws. For
     * example, live (paused 0, tick 120) and index (paused 40, tick 100) merge to paused 0 with
     * the clock rebased to 120. Equal pauses of 40 are kept only when both production ticks are
     * equal. The raid tick is the maximum of the two.
     */
    @Nullable
    static MiningFacilityDomainState mergePassiveCursorOnlyDivergence(
            MiningFacilityDomainState liveState,
            MiningFacilityDomainState indexedState
    ) {
        if (liveState == null || indexedState == null
                || liveState.getRevision() != indexedState.getRevision()) {
            return null;
        }
        try {
            MiningFacilityDomainState normalizedLive = liveState.copy();
            MiningFacilityDomainState normalizedIndex = indexedState.copy();
            // Both clocks are zeroed on copies so that the comparison ignores them.
            normalizedLive.getRaidState().setLastProcessedGameTick(0L);
            normalizedIndex.getRaidState().setLastProcessedGameTick(0L);
            normalizedLive.getProductionState().rebaseProcessingClock(0L);
            normalizedIndex.getProductionState().rebaseProcessingClock(0L);
            if (!Arrays.equals(
                    MiningFacilityStateCodec.encode(normalizedLive),
                    MiningFacilityStateCodec.encode(normalizedIndex))) {
                return null;
            }
            MiningFacilityProductionState liveProduction = liveState.getProductionState();
            MiningFacilityProductionState indexedProduction = indexedState.getProductionState();
            long liveProductionTick = liveProduction.getLastProcessedGameTick();
            long indexedProductionTick = indexedProduction.getLastProcessedGameTick();
            long livePaused = liveProduction.getPendingRaidPausedTicks();
            long indexedPaused = indexedProduction.getPendingRaidPausedTicks();
            long mergedPaused;
            if (livePaused == indexedPaused) {
                mergedPaused = livePaused;
                if (mergedPaused > 0L && liveProductionTick != indexedProductionTick) {
                    return null;
                }
            } else if (livePaused == 0L && indexedPaused > 0L
                    && liveProductionTick >= indexedProductionTick) {
                mergedPaused = 0L;
            } else if (indexedPaused == 0L && livePaused > 0L
                    && indexedProductionTick >= liveProductionTick) {
                mergedPaused = 0L;
            } else {
                return null;
            }
            MiningFacilityDomainState merged = liveState.copy();
            long mergedProductionTick = Math.max(liveProductionTick, indexedProductionTick);
            // With no pending pause the clock is rebased; with a pause, only the last processed
            // tick is moved.
            if (mergedPaused == 0L) {
                merged.getProductionState().rebaseProcessingClock(mergedProductionTick);
            } else {
                merged.getProductionState().setLastProcessedGameTick(mergedProductionTick);
            }
            merged.getRaidState().setLastProcessedGameTick(Math.max(
                    liveState.getRaidState().getLastProcessedGameTick(),
                    indexedState.getRaidState().getLastProcessedGameTick()));
            merged.validate();
            return merged;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    static IndexSnapshotAuthority chooseIndexSnapshotAuthority(
            long liveRevision,
            byte[] liveImage,
            long indexedRevision,
            byte[] indexedImage
    ) {
        if (indexedRevision > liveRevision) {
            return IndexSnapshotAuthority.INDEX_NEWER;
        }
        if (liveRevision > indexedRevision) {
            return IndexSnapshotAuthority.LIVE_NEWER;
        }
        return Arrays.equals(liveImage, indexedImage)
                ? IndexSnapshotAuthority.IDENTICAL : IndexSnapshotAuthority.DIVERGENT;
    }

    private static void auditIndexReconciliationFailure(
            ServerWorld world,
            MiningFacilityWorldData.FacilityIndexEntry entry,
            String reason,
            String detail,
            @Nullable Throwable failure
    ) {
        // Each failure is audited once per id. Marking the id settled keeps the main pass from
        // retrying it until some success clears the flag.
        if (entry == null || !INDEX_RECONCILIATION_FAILURES_AUDITED.add(entry.facilityId)) {
            return;
        }
        INDEX_RECONCILED_THIS_PROCESS.add(entry.facilityId);
        if (failure == null) {
            auditFacility(world, StructureLifecycleAudit.Event.HIDDEN, reason,
                    entry, null, true, false, detail);
        } else {
            StructureLifecycleAudit.recordFailure(world, StructureLifecycleAudit.Event.HIDDEN,
                    reason, "mining_facility", entry.facilityId,
                    entry.resourceId, entry.ownerId, entry.rootPos, entry.facing, true, false,
                    detail, failure);
        }
    }

}
