package net.mcreator.iceeramen.systems.facilities;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalTargeting;
import net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.block.BlockState;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {
    /**
     * Read by onRootRemoved, which skips loot-free removal while this is TRUE. This keeps root
     * replacements made by this thread's own structure mutations from tearing down the facility.
     * It starts FALSE on every thread.
     */
    private static final ThreadLocal<Boolean> STRUCTURE_MUTATION =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Each constant needs a matching case in oreTransferOperation. A constant without one reaches
     * the default branch and throws IllegalArgumentException.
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
     * committed tells callers whether the index changed at all. persistenceDeferred is true only
     * when the removal is committed but saving is still outstanding.
     */
    private enum FacilityRemovalResult {
        REJECTED(false, false),
        COMMITTED(true, false),
        COMMITTED_PERSISTENCE_DEFERRED(true, true);

        private final boolean committed;
        private final boolean persistenceDeferred;

        FacilityRemovalResult(boolean committed, boolean persistenceDeferred) {
            this.committed = committed;
            this.persistenceDeferred = persistenceDeferred;
        }
    }

    /**
     * The diagnostics scope closes through try-with-resources even if reconciliation throws. A
     * null context is recorded as "".
     */
    private static boolean reconcileForOreTransfer(
            ServerWorld world,
            MiningFacilityTileEntity tile,
            MiningFacilityNetwork.FacilityAction action,
            String boundedContext) {
        try (IceeServerDiagnostics.Scope reconcile = IceeServerDiagnostics.begin(
                oreTransferOperation(action, OreTransferPhase.ACCESS_RECONCILE),
                1L,
                boundedContext == null ? "" : boundedContext)) {
            return reconcileForAccess(world, tile, action);
        }
    }

    /**
     * True means the deferred ore reconciliation still needs persisting. That requires a pending
     * flag, a non-null tile, an ore-transfer action, and persistIndexSnapshotForAction returning
     * false.
     */
    private static boolean persistDeferredOreReconciliation(
            ServerWorld world,
            @Nullable MiningFacilityTileEntity tile,
            MiningFacilityNetwork.FacilityAction action,
            boolean pending) {
        return pending && tile != null && isOreTransferAction(action)
                && !persistIndexSnapshotForAction(world, tile, action);
    }

    /**
     * Only these three actions get the ore-transfer diagnostics scopes and deferred-persistence
     * handling.
     */
    private static boolean isOreTransferAction(MiningFacilityNetwork.FacilityAction action) {
        return action == MiningFacilityNetwork.FacilityAction.COLLECT
                || action == MiningFacilityNetwork.FacilityAction.DEPOSIT_ONE
                || action == MiningFacilityNetwork.FacilityAction.DEPOSIT_ALL;
    }

    /**
     * Builds "facility.mine.ore_transfer.<action>[.<phase>]". For example, COLLECT with
     * INVENTORY_APPLY gives "facility.mine.ore_transfer.collect.inventory_apply". A null phase
     * returns only the root, and non-ore actions return "" whatever the phase.
     */
    private static String oreTransferOperation(
            MiningFacilityNetwork.FacilityAction action,
            @Nullable OreTransferPhase phase) {
        String root;
        if (action == MiningFacilityNetwork.FacilityAction.COLLECT) {
            root = "facility.mine.ore_transfer.collect";
        } else if (action == MiningFacilityNetwork.FacilityAction.DEPOSIT_ONE) {
            root = "facility.mine.ore_transfer.deposit_one";
        } else if (action == MiningFacilityNetwork.FacilityAction.DEPOSIT_ALL) {
            root = "facility.mine.ore_transfer.deposit_all";
        } else {
            return "";
        }
        if (phase == null) {
            return root;
        }
        switch (phase) {
            case ACCESS_RECONCILE:
                return root + ".access_reconcile";
            case PRODUCTION_REBASE:
                return root + ".production_rebase";
            case INVENTORY_PLAN:
                return root + ".inventory_plan";
            case DOMAIN_PREPARE:
                return root + ".domain_prepare";
            case INVENTORY_APPLY:
                return root + ".inventory_apply";
            case INVENTORY_ROLLBACK:
                return root + ".inventory_rollback";
            case INVENTORY_COMMIT:
                return root + ".inventory_commit";
            case DOMAIN_COMMIT:
                return root + ".domain_commit";
            case REVISION_INVALIDATION:
                return root + ".revision_invalidation";
            case STATE_ENCODING:
                return root + ".state_encoding";
            case INDEX_UPDATE:
                return root + ".index_update";
            case INDEX_SNAPSHOT:
                return root + ".index_snapshot";
            case RESPONSE_SNAPSHOT:
                return root + ".response_snapshot";
            case PACKET_SEND:
                return root + ".packet_send";
            default:
                throw new IllegalArgumentException("Unsupported mining facility ore-transfer phase.");
        }
    }

    /**
     * Only ore-transfer actions run inside a REVISION_INVALIDATION diagnostics scope. Other
     * actions do the same revision work without one.
     */
    private static void finalizeActionMutation(
            MiningFacilityTileEntity tile,
            MiningFacilityNetwork.FacilityAction action,
            long managementRevisionBefore,
            long interactionRevisionBefore) {
        if (!isOreTransferAction(action)) {
            finalizeActionMutation(
                    tile,
                    managementRevisionBefore,
                    interactionRevisionBefore);
            return;
        }
        try (IceeServerDiagnostics.Scope revisions = IceeServerDiagnostics.begin(
                oreTransferOperation(action, OreTransferPhase.REVISION_INVALIDATION),
                1L,
                "tile_revisions")) {
            finalizeActionMutation(
                    tile,
                    managementRevisionBefore,
                    interactionRevisionBefore);
        }
    }

    /**
     * Each revision is bumped only if the mutation has not already moved it, so it never
     * double-advances. If managementRevisionBefore is 7 and the tile still reports 7, it advances;
     * if it already reports 8, it is left alone. The state change is marked in every case.
     */
    private static void finalizeActionMutation(
            MiningFacilityTileEntity tile,
            long managementRevisionBefore,
            long interactionRevisionBefore) {
        if (tile.getManagementRevision() == managementRevisionBefore) {
            tile.advanceManagementRevision();
        }
        if (tile.getInteractionRevision() == interactionRevisionBefore) {
            tile.invalidateInteractionSessions();
        }
        tile.markStateChanged(true);
    }

    /** Routes a receiver hit to the facility damage service. */
    public static void handleProxyDamage(ServerWorld world,
                                          MiningFacilityDamageReceiverEntity receiver,
                                          DamageSource source,
                                          float amount) {
        MiningFacilityDamageService.handleDamage(world, receiver, source, amount);
    }

    @Nullable
    static MiningFacilityTileEntity resolveDamageTarget(ServerWorld world,
                                                         MiningFacilityDamageReceiverEntity receiver) {
        if (world == null || receiver == null || receiver.getFacilityId() == null) {
            return null;
        }
        MiningFacilityTileEntity tile = resolveTile(world, receiver.getFacilityId(), receiver.getRootPos());
        // The receiver's UUID must equal the tile's recorded receiver id. A stale receiver left
        // near a rebuilt facility therefore resolves to null.
        return tile != null && receiver.func_110124_au().equals(tile.getReceiverId())
                ? tile
                : null;
    }

    static void applyAuthorizedDamage(ServerWorld world,
                                       MiningFacilityTileEntity tile,
                                       VillageMissionTypes.VillageId attackerVillage,
                                       @Nullable UUID responsiblePlayerId,
                                       float amount) {
        // Non-positive damage and missing inputs are ignored silently.
        if (world == null || tile == null || attackerVillage == null || amount <= 0.0F) {
            return;
        }
        if (!VillageFacilityDamagePolicy.allowsDamage(world, responsiblePlayerId)) {
            return;
        }
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return;
        }
        // The root index must be reconciled before any raid state is changed. Damage is dropped
        // when reconciliation fails.
        if (!ensureRootIndexReconciledBeforeMutation(world, data, tile)) {
            return;
        }
        MiningFacilityDomainState state = tile.state();
        UUID personalOwner = MiningFacilityOwnership.personalPlayerId(state.getOwnerVillageId());
        // A player who personally owns the facility cannot damage it.
        if (personalOwner != null && personalOwner.equals(responsiblePlayerId)) {
            return;
        }
        // Damage is refused while a paid upgrade or defense purchase is unsettled.
        if (hasUnsettledUpgrade(data, state) || hasAnyPendingDefensePurchase(data, state.getFacilityId())) {
            return;
        }
        // The same tick value feeds both the acceptance check and applyDamage, so both judge the
        // hit at one instant.
        long now = world.func_82737_E();
        if (!state.getRaidState().canAcceptDamageFrom(attackerVillage.name(), now)) {
            return;
        }
        MiningFacilityRaidEngine.DamageResult result = MiningFacilityRaidEngine.applyDamage(
                state,
                attackerVillage.name(),
                responsiblePlayerId,
                amount,
                now);
        if (!result.isAccepted()) {
            return;
        }
        // The domain change is marked before automation and alerts run, so they see a facility
        // already flagged as changed.
        tile.markDomainStateChangedDeferred();
        StormsteelFacilityAutomationController.onAcceptedFacilityDamage(
                world,
                tile,
                responsiblePlayerId,
                result.getAppliedDamage(),
                now);
        maybeSendHalfHealthAlert(world, tile);
        // Destruction resolves for any accepted lethal hit. The sound plays only when a player is
        // responsible.
        if (result.isDestroyed()) {
            resolveDestruction(world, tile);
            if (responsiblePlayerId != null) {
                playCombatDestructionSound(world, tile);
            }
        }
    }

    private static void playCombatDestructionSound(ServerWorld world,
                                                    MiningFacilityTileEntity tile) {
        if (world == null || tile == null || tile.getResource() == null) {
            return;
        }
        // The sound is centred on the damage bounds at volume 2.0 and pitch 0.88. Without a
        // resource there are no bounds and no sound.
        AxisAlignedBB bounds = MiningFacilityFootprint.damageBounds(
                tile.getResource(),
                tile.func_174877_v(),
                tile.getFacing());
        Vector3d center = bounds.func_189972_c();
        world.func_184148_a((PlayerEntity) null,
                center.field_72450_a,
                center.field_72448_b,
                center.field_72449_c,
                SoundEvents.field_187539_bB,
                SoundCategory.BLOCKS,
                2.0F,
                0.88F);
    }

    /** Checks that a receiver still matches the loaded facility it claims to belong to. */
    public static boolean isValidReceiver(ServerWorld world, MiningFacilityDamageReceiverEntity receiver) {
        if (world == null || receiver == null || receiver.getFacilityId() == null) {
            return false;
        }
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined()) {
            // Quarantined data is read-only; receivers are left as they are.
            return true;
        }
        MiningFacilityTileEntity tile = resolveTile(world, receiver.getFacilityId(), receiver.getRootPos());
        return tile != null && receiver.func_110124_au().equals(tile.getReceiverId());
    }

    public static void onRootRemoved(World rawWorld, BlockPos rootPos, BlockState oldState) {
        onRootRemoved(rawWorld, rootPos, oldState, null);
    }

    /**
     * Removes the indexed facility, without loot, when its root block is
     * replaced in the Overworld outside a structure mutation.
     */
    public static void onRootRemoved(World rawWorld, BlockPos rootPos,
                                      BlockState oldState, @Nullable BlockState newState) {
        // Client worlds, non-server worlds and this thread's own structure mutations are ignored.
        if (rawWorld == null || rawWorld.field_72995_K || STRUCTURE_MUTATION.get()
                || !(rawWorld instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) rawWorld;
        // Facilities are indexed only in the Overworld, so other dimensions are skipped.
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            return;
        }
        // Only an exact active root match triggers removal. Other block replacements are left
        // alone.
        MiningFacilityWorldData.FacilityIndexEntry entry = MiningFacilityWorldData.get(world)
                .findExactActiveRoot(rootPos);
        if (entry != null) {
            // The audit runs before removal, so it is recorded even when the removal is rejected.
            // The removal result is not used here.
            auditFacility(world, StructureLifecycleAudit.Event.ROOT_REPLACED,
                    "unexpected_root_block_replacement", entry,
                    null, Boolean.TRUE, Boolean.FALSE,
                    "oldState=" + oldState + " newState=" + newState);
            removeFacilityWithoutLoot(world, entry);
        }
    }

    /** Removing a decorative part has no effect on the facility. */
    public static void onPartRemoved(World rawWorld, BlockPos partPos) {
    }

    /** Whether the current thread is mutating a facility structure. */
    public static boolean isStructureMutation() {
        return STRUCTURE_MUTATION.get();
    }

    /** Queues a Creative structure-removal request for the claimed facility. */
    private static void handleCreativeRemovalRequest(ServerPlayerEntity player,
                                                     UUID claimedFacilityId,
                                                     BlockPos claimedRoot,
                                                     int sequence) {
        // Sequences outside 1 to 1,000,000,000 are dropped without a denial message.
        if (player == null || claimedFacilityId == null || claimedRoot == null
                || sequence <= 0 || sequence > 1_000_000_000
                || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        // The replay check runs before the mode and dimension checks.
        if (!acceptInteractionStartSequence(player.func_110124_au(), sequence)) {
            deny(player, claimedFacilityId,
                    "A replayed or out-of-order facility removal was rejected.");
            return;
        }
        if (!player.func_184812_l_() || player.func_175149_v() || !player.func_70089_S()) {
            deny(player, claimedFacilityId,
                    "Only a Creative-mode player can remove a mining facility.");
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            deny(player, claimedFacilityId,
                    "Mining facilities can only be removed in the Overworld.");
            return;
        }
        // This only queues the request; the removal itself happens later. A false return is
        // reported as a request already pending.
        if (!CreativeStructureRemovalService.enqueue(
                player,
                CreativeStructureRemovalTargeting.Kind.MINING_FACILITY,
                claimedFacilityId,
                claimedRoot)) {
            deny(player, claimedFacilityId,
                    "A Creative structure-removal request is already pending.");
        }
    }

    /**
     * Removes a facility for a living Creative player. The client's entry is
     * never authority; it must exactly match the authoritative index entry
     * immediately before mutation.
     */
    public static void creativeRemove(ServerPlayerEntity player,
                                      MiningFacilityWorldData.FacilityIndexEntry entry) {
        // The caller must be a living Creative player who is not spectating. Otherwise the method
        // returns silently, with no denial sent.
        if (player == null || entry == null || !(player.field_70170_p instanceof ServerWorld)
                || !player.func_184812_l_() || player.func_175149_v() || !player.func_70089_S()) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            deny(player, entry.facilityId, "Mining facilities can only be removed in the Overworld.");
            return;
        }
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined()) {
            deny(player, entry.facilityId,
                    "Mining facility data is read-only because it uses a newer schema.");
            return;
        }
        MiningFacilityWorldData.FacilityIndexEntry authoritative = data.get(entry.facilityId);
        // The supplied entry must match the stored entry exactly. Any drift since targeting
        // rejects the removal.
        if (!matchesFacilityIndexEntry(authoritative, entry)) {
            deny(player, entry.facilityId,
                    "The mining facility index changed before it could be removed.");
            return;
        }
        // Removal needs the root tile loaded and matching the authoritative id and position.
        MiningFacilityTileEntity tile = resolveTile(world, authoritative.facilityId, authoritative.rootPos);
        if (tile == null) {
            deny(player, entry.facilityId, "The mining facility root is not safely loaded.");
            return;
        }
        // Each kind of paid transaction still being reconciled locks removal.
        if (hasAnyPendingUpgrade(data, entry.facilityId)) {
            deny(player, entry.facilityId,
                    "A paid facility upgrade is still being reconciled; removal is locked.");
            return;
        }
        if (hasAnyPendingRepair(data, entry.facilityId)) {
            deny(player, entry.facilityId,
                    "A paid facility repair is still being reconciled; removal is locked.");
            return;
        }
        if (hasAnyPendingDefensePurchase(data, entry.facilityId)) {
            deny(player, entry.facilityId,
                    "A paid facility defense is still being reconciled; removal is locked.");
            return;
        }
        // Quarantine is checked again because it can change while the transactions above are
        // inspected.
        if (data.isQuarantined()) {
            deny(player, entry.facilityId,
                    "Mining facility data became read-only while its transactions were inspected.");
            return;
        }
        if (hasUnresolvedRaidReceipt(data, entry.facilityId)) {
            deny(player, entry.facilityId,
                    "A completed raid is still being reconciled; removal is locked.");
            return;
        }
        // These are captured before removal because the notification below uses them after the
        // facility is gone.
        MiningFacilityResource resource = tile.state().getResource();
        String location = facilityLocation(tile);
        // The authorization is audited before removal runs, so it is logged even if the removal is
        // then rejected.
        auditFacility(world,
                StructureLifecycleAudit.Event.CREATIVE_CLAIM_VALIDATED,
                "creative_remove_authorized", authoritative, player,
                Boolean.TRUE, Boolean.FALSE,
                "source=creativeRemove");
        // The removal may be committed while its persistence is deferred.
        FacilityRemovalResult removal = removeFacilityWithoutLoot(world, authoritative);
        if (!removal.committed) {
            deny(player, entry.facilityId,
                    "The mining facility changed before removal could begin.");
            return;
        }
        // Clients are invalidated for any committed removal, including one whose persistence is
        // deferred.
        invalidateFacilityClients(world.func_73046_m(), authoritative.facilityId);
        notifyPlayer(player,
                authoritative.facilityId,
                "facility_removed:" + authoritative.facilityId,
                removal.persistenceDeferred ? "facility_removal_queued" : "facility_removed",
                removal.persistenceDeferred
                        ? "Mining Facility Removal Queued"
                        : "Mining Facility Removed",
                removal.persistenceDeferred
                        ? displayResource(resource)
                                + " facility removal is committed. Background persistence and cleanup will finish automatically."
                        : displayResource(resource)
                                + " facility removed for repositioning.",
                "info",
                100,
                location);
    }

    /** Administrative removal goes through the Creative removal path, without loot. */
    public static void adminRemove(ServerPlayerEntity administrator,
                                   MiningFacilityWorldData.FacilityIndexEntry entry) {
        // Administrators face the same Creative, living, Overworld and index-match checks as any
        // Creative removal.
        creativeRemove(administrator, entry);
    }

}
