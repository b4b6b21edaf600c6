package net.mcreator.iceeramen.systems.facilities;

import java.io.IOException;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {

    /**
     * Labels for the diagnostics scopes of an ore transfer. collectOutput uses INVENTORY_PLAN,
     * DOMAIN_PREPARE, INVENTORY_APPLY, DOMAIN_COMMIT and INVENTORY_COMMIT in that order, and
     * INVENTORY_ROLLBACK when a commit fails.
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

    /**
     * In the session payload these become the modes FRIENDLY, ADMIN and CAPTURE.
     */
    private enum InteractionMode {
        FRIENDLY,
        ADMIN_PENDING,
        HOSTILE
    }

    /**
     * Only ASSIGN_VILLAGE and UNASSIGN_VILLAGE count as administrator actions.
     */
    private static boolean isAdministratorAction(MiningFacilityNetwork.FacilityAction action) {
        return action == MiningFacilityNetwork.FacilityAction.ASSIGN_VILLAGE
                || action == MiningFacilityNetwork.FacilityAction.UNASSIGN_VILLAGE;
    }

    private static void sendSessionProgress(ServerPlayerEntity player, @Nullable MiningFacilityTileEntity tile, InteractionSession session,
            boolean active, String message) {
        // With no player or session nothing is sent. The tile may be null and then only session
        // fields go out.
        if (player == null || session == null) {
            return;
        }
        long now = player.field_70170_p.func_82737_E();
        long progress = Math.max(0L, now - session.startTick);
        // Friendly and admin sessions need 40 ticks and capture needs 300. For example, a friendly
        // session started at tick 1000 and read at 1025 gives progress 25 and remaining 15.
        int required = session.mode != InteractionMode.HOSTILE ? 40 : 300;
        // Capture progress is tracked by the raid state and only counts for the village holding the capture.
        if (session.mode == InteractionMode.HOSTILE && tile != null && tile.isInitialized()) {
            MiningFacilityRaidState raid = tile.state().getRaidState();
            // A capture held by another village reports zero progress to this session.
            boolean belongsToSessionVillage = session.village != null && (session.village.name().equals(raid.getLockedCaptureVillage())
                    || session.village.name().equals(raid.getCapturingVillage()));
            progress = belongsToSessionVillage ? raid.getCaptureProgressTicks() : 0L;
        }
        CompoundNBT payload = new CompoundNBT();
        payload.func_74757_a("active", active);
        payload.func_186854_a("facility_id", session.facilityId);
        payload.func_74778_a("mode", session.mode == InteractionMode.FRIENDLY ? "FRIENDLY"
                : session.mode == InteractionMode.ADMIN_PENDING ? "ADMIN" : "CAPTURE");
        payload.func_74778_a("state", session.mode == InteractionMode.FRIENDLY ? "COLLECTING"
                : session.mode == InteractionMode.ADMIN_PENDING ? "MANAGING" : "CAPTURING");
        payload.func_74768_a("sequence", session.sequence);
        // complete is always the inverse of active, so the closing packet is the one sent with
        // active false.
        payload.func_74757_a("complete", !active);
        // Progress is clamped to required and remaining never drops below zero. For example, 350
        // capture ticks report progress 300 and remaining 0.
        payload.func_74772_a("progress_ticks", Math.min(required, progress));
        payload.func_74772_a("required_ticks", required);
        payload.func_74772_a("progress", Math.min(required, progress));
        payload.func_74772_a("remaining_ticks", Math.max(0L, required - progress));
        payload.func_74778_a("attacking_village", session.village == null ? "" : session.village.name());
        payload.func_74778_a("message", safeText(message));
        if (tile != null && tile.isInitialized()) {
            MiningFacilityDomainState state = tile.state();
            payload.func_74778_a("resource", state.getResource().getSerializedName());
            payload.func_74778_a("owner_village", MiningFacilityOwnership.displayName(state.getOwnerVillageId()));
            payload.func_74780_a("health", state.getHealth());
            payload.func_74780_a("max_health", state.getMaximumHealth());
            payload.func_74772_a("revision", state.getRevision());
        }
        MiningFacilityNetwork.sendSession(player, payload);
    }

    private static CollectionResult collectOutput(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        // Ownership, the raid management lock and operational state are checked before any item
        // lookup or inventory scan.
        if (!MiningFacilityOwnership.isOwnedBy(player, state) || state.getRaidState().getPhase().locksManagement()
                || !state.isOperational()) {
            String message = "Facility output cannot be collected right now.";
            deny(player, state.getFacilityId(), message);
            return CollectionResult.denied(message);
        }
        Item output = MiningFacilityInventory.resolve(state.getResource().getOutputItemId());
        long storedOutput = state.getProductionState().getStoredOutput();
        // An empty store is reported before an unresolved output item.
        if (storedOutput <= 0L) {
            String message = "The facility has no stored output.";
            deny(player, state.getFacilityId(), message);
            return CollectionResult.denied(message);
        }
        if (output == null) {
            String message = "Your inventory cannot hold any more facility output.";
            deny(player, state.getFacilityId(), message);
            return CollectionResult.denied(message);
        }

        MiningFacilityInventory.ExactInsertionPlan insertion;
        try (IceeServerDiagnostics.Scope plan = IceeServerDiagnostics.begin(
                oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT, OreTransferPhase.INVENTORY_PLAN),
                0L, "main_and_offhand")) {
            // The plan only reads the main inventory and offhand. Its amount may be lower than
            // storedOutput when space runs out.
            insertion = MiningFacilityInventory.planExactInsertion(player, output, storedOutput);
            plan.workload(insertion.getSlotsScanned());
        }
        // An invalid plan returns its own error without calling deny.
        if (!insertion.isValid()) {
            return CollectionResult.denied(insertion.getError());
        }
        long requested = insertion.getAmount();
        if (requested <= 0L) {
            String message = "Your inventory cannot hold any more facility output.";
            deny(player, state.getFacilityId(), message);
            return CollectionResult.denied(message);
        }
        MiningFacilityDomainState collectedState;
        long collected;
        try (IceeServerDiagnostics.Scope prepare = IceeServerDiagnostics.begin(
                oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT, OreTransferPhase.DOMAIN_PREPARE),
                1L, "detached_copy")) {
            // The engine runs on a detached copy, so the live state stays untouched until
            // commitDomainState accepts it.
            collectedState = state.copy();
            collected = MiningFacilityProductionEngine.collectOutput(collectedState, requested);
        }
        // Nothing has been applied yet, so a short yield is rejected with no rollback.
        if (collected != requested) {
            return CollectionResult.denied("The stored facility output changed before collection committed.");
        }
        try (IceeServerDiagnostics.Scope apply = IceeServerDiagnostics.begin(
                oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT, OreTransferPhase.INVENTORY_APPLY),
                insertion.getChangedSlots(), "changed_stacks")) {
            // A failed apply counts as nothing inserted, so no rollback follows.
            if (!insertion.apply(player)) {
                return CollectionResult.denied("Your inventory changed; no facility output was collected.");
            }
        }
        // Items are already in the inventory here; a failed domain commit must take them back out.
        boolean committed;
        try (IceeServerDiagnostics.Scope domainCommit = IceeServerDiagnostics.begin(
                oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT, OreTransferPhase.DOMAIN_COMMIT),
                1L, "compare_and_set")) {
            try {
                // The original state is passed as the expected value. False means the tile moved
                // on after state was read.
                committed = tile.commitDomainState(state, collectedState);
            } catch (RuntimeException exception) {
                // Any exception thrown by the rollback itself propagates past this denial.
                rollbackOreInsertion(player, insertion);
                return CollectionResult.denied("The output transfer could not be committed; no items were collected.");
            }
        }
        if (!committed) {
            rollbackOreInsertion(player, insertion);
            return CollectionResult.denied("The facility changed during collection; no items were collected.");
        }
        try (IceeServerDiagnostics.Scope inventoryCommit = IceeServerDiagnostics.begin(
                oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT,
                        OreTransferPhase.INVENTORY_COMMIT),
                insertion.getChangedSlots(), "changed_stacks")) {
            // The inventory is finalised only after the domain commit has succeeded. After this
            // point there is no rollback path.
            insertion.commit();
        }
        // Here collected equals requested, because any mismatch was rejected earlier.
        return CollectionResult.collected("Collected " + collected + " "
                + producedResourceName(state.getResource()) + ".", collected);
    }

    private static void rollbackOreInsertion(ServerPlayerEntity player, MiningFacilityInventory.ExactInsertionPlan plan) {
        try (IceeServerDiagnostics.Scope rollback = IceeServerDiagnostics.begin(
                oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT,
                        OreTransferPhase.INVENTORY_ROLLBACK),
                plan == null ? 0L : plan.getChangedSlots(), "changed_stacks")) {
            if (plan == null) {
                // Throwing inside the try still closes the diagnostics scope, which records 0
                // changed stacks for a missing plan.
                throw new IllegalStateException("A missing facility output plan cannot be rolled back.");
            }
            plan.rollback(player);
        }
    }

    private static void rollbackOreRemoval(ServerPlayerEntity player, MiningFacilityInventory.ExactRemovalPlan plan,
            MiningFacilityNetwork.FacilityAction action) {
        try (IceeServerDiagnostics.Scope rollback = IceeServerDiagnostics.begin(
                oreTransferOperation(action, OreTransferPhase.INVENTORY_ROLLBACK),
                plan == null ? 0L : plan.getChangedSlots(), "changed_stacks")) {
            if (plan == null) {
                throw new IllegalStateException("A missing facility fuel plan cannot be rolled back.");
            }
            plan.rollback(player);
        }
    }

    private static ActionOutcome reassignVillageOwner(ServerPlayerEntity administrator, MiningFacilityTileEntity tile,
            @Nullable String requestedVillage) {
        // Every failed precondition, including a non-ServerWorld world, gives the same rejection
        // message.
        if (administrator == null || tile == null || !tile.isInitialized()
                || !(administrator.field_70170_p instanceof ServerWorld)
                || !MiningFacilityVillageAccess.canAssignVillage(administrator)) {
            return ActionOutcome.rejected("Creative mode and the facility village assignment permission are required.");
        }

        ServerWorld world = (ServerWorld) administrator.field_70170_p;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        MiningFacilityDomainState current = tile.state();
        // NPC-managed facilities are rejected before the raid and settlement checks.
        if (MiningFacilityOwnership.isNpcManaged(current)) {
            return ActionOutcome.rejected(
                    "The Stormsteel Facility is permanently assigned to the Rain NPC faction.");
        }
        if (current.getRaidState().getPhase().locksManagement()) {
            return ActionOutcome.rejected("Village assignment is locked during capture or vulnerability.");
        }
        if (current.getRaidState().isProtectedAt(world.func_82737_E())) {
            return ActionOutcome.rejected("Village assignment is locked during raid protection.");
        }
        // Reassignment waits until paid upgrades, repairs and defense purchases are reconciled.
        if (hasUnsettledUpgrade(data, current)) {
            return ActionOutcome.rejected("Finish reconciling the paid facility upgrade before changing its village.");
        }
        if (hasAnyPendingRepair(data, current.getFacilityId())) {
            return ActionOutcome.rejected("Finish reconciling the paid facility repair before changing its village.");
        }
        if (hasAnyPendingDefensePurchase(data, current.getFacilityId())) {
            return ActionOutcome.rejected("Finish reconciling the paid facility defense before changing its village.");
        }

        String targetOwner;
        String targetDisplay;
        // A null or blank request returns ownership to the placer-derived owner id.
        if (requestedVillage == null || requestedVillage.trim().isEmpty()) {
            targetOwner = MiningFacilityOwnership.forPlacer(null, current.getPlacerId());
            targetDisplay = "Personal / Unassigned";
        } else {
            String canonical = LuckPermsVillageIntegration.canonicalVillageName(requestedVillage);
            VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(canonical);
            if (canonical.isEmpty() || village == null) {
                return ActionOutcome.rejected("That village is not available for facility assignment.");
            }
            targetOwner = village.name();
            targetDisplay = village.displayName() + " Village";
        }
        // Assigning the current owner again is a no-op, checked before any encoding or index
        // write.
        if (targetOwner.equals(current.getOwnerVillageId())) {
            return ActionOutcome.noOp("This facility already belongs to " + targetDisplay + ".");
        }

        MiningFacilityDomainState replacement;
        byte[] replacementImage;
        byte[] currentImage;
        try {
            // Both images are encoded before the index is touched. currentImage is what every
            // rollback writes back. A failure here leaves nothing changed.
            replacement = current.withOwnerIdentity(targetOwner);
            replacementImage = MiningFacilityStateCodec.encode(replacement);
            currentImage = MiningFacilityStateCodec.encode(current);
        } catch (IOException | RuntimeException exception) {
            return ActionOutcome.rejected("The facility assignment could not be prepared safely.");
        }
        // The current owner is passed as the expected owner. False covers both a target village
        // that already holds this resource facility and an owner that changed meanwhile.
        if (!data.reassignOwner(current.getFacilityId(), current.getOwnerVillageId(), targetOwner, replacementImage)) {
            return ActionOutcome.rejected(targetDisplay
                    + " already has this resource facility, or the facility changed while assigning it.");
        }
        // The index is persisted before the tile commits; every failure afterwards restores the previous owner.
        MiningFacilityWorldData.FacilityIndexEntry reassignedEntry = data.get(current.getFacilityId());
        if (reassignedEntry == null
                || !persistFacilityIndexState(world, data, current.getFacilityId(),
                reassignedEntry, null, "assignment_index_prepared")) {
            // If the restored index cannot be persisted either, this throws rather than returning
            // a plain rejection, because the durable index may then not match the tile.
            boolean rolledBack = data.reassignOwner(current.getFacilityId(), targetOwner,
                    current.getOwnerVillageId(), currentImage);
            MiningFacilityWorldData.FacilityIndexEntry restoredEntry = data.get(current.getFacilityId());
            if (rolledBack && restoredEntry != null
                    && persistFacilityIndexState(world, data, current.getFacilityId(),
                    restoredEntry, null, "assignment_index_prepare_rollback")) {
                return ActionOutcome.rejected("The facility assignment could not be persisted safely.");
            }
            throw new IllegalStateException(
                    "Mining facility assignment could not restore its durable index.");
        }
        // The tile commit compares against current. On failure the index owner and image are put
        // back before rejecting.
        if (!tile.commitOwnerReassignment(current, replacement)) {
            boolean rolledBack = data.reassignOwner(current.getFacilityId(), targetOwner,
                    current.getOwnerVillageId(), currentImage);
            if (!rolledBack) {
                throw new IllegalStateException(
                        "Mining facility assignment failed after its durable index committed.");
            }
            MiningFacilityWorldData.FacilityIndexEntry restoredEntry = data.get(current.getFacilityId());
            if (restoredEntry != null
                    && persistFacilityIndexState(world, data, current.getFacilityId(),
                    restoredEntry, null, "assignment_index_commit_rollback")) {
                return ActionOutcome.rejected("The facility changed while its village assignment was committing.");
            }
            throw new IllegalStateException(
                    "Mining facility assignment rollback did not reach its durable index.");
        }
        // The entry is read again after the commit for the audit. A missing entry is still
        // recorded, with the tile position and facing instead.
        reassignedEntry = data.get(current.getFacilityId());
        if (reassignedEntry != null) {
            auditFacility(world, StructureLifecycleAudit.Event.OWNERSHIP_CHANGED,
                    "administrator_assignment", reassignedEntry, administrator, Boolean.TRUE, Boolean.FALSE,
                    "previousOwner=" + current.getOwnerVillageId()
                            + " newOwner=" + targetOwner);
        } else {
            StructureLifecycleAudit.record(world, StructureLifecycleAudit.Event.OWNERSHIP_CHANGED,
                    "administrator_assignment_index_missing",
                    "mining_facility", current.getFacilityId(), current.getResource().getSerializedName(),
                    targetOwner, tile.func_174877_v(), tile.getFacing(), administrator, Boolean.FALSE,
                    Boolean.FALSE,
                    "previousOwner=" + current.getOwnerVillageId()
                            + " newOwner=" + targetOwner);
        }
        notifyOwner(world.func_73046_m(), tile, "facility_assignment", "Mining Facility Assigned",
                displayResource(replacement.getResource()) + " facility assigned to " + targetDisplay + ".",
                "info", 100, false);
        return ActionOutcome.success("Facility assigned to " + targetDisplay + ".", 0L, true);
    }

    private static final class CollectionResult {
        private final String message;
        private final long amount;
        private final boolean mutated;

        private CollectionResult(String message, long amount, boolean mutated) {
            this.message = message;
            this.amount = amount;
            this.mutated = mutated;
        }

        private static CollectionResult collected(String message, long amount) {
            // Amounts are clamped to zero or above. collected marks the result mutated and denied
            // does not.
            return new CollectionResult(message, Math.max(0L, amount), true);
        }

        private static CollectionResult denied(String message) {
            return new CollectionResult(message, 0L, false);
        }

        /**
         * Unlike collected, this keeps the amount but marks the result as not mutated.
         */
        private static CollectionResult indexPersistenceRejected(long amount) {
            return new CollectionResult(
                    "The collection was applied, but its recovery snapshot could not be confirmed. Reopen the facility before collecting again.",
                    Math.max(0L, amount), false);
        }
    }
}
