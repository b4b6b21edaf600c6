/*
 * Processes server-side facility requests from players, routes damage from proxy receiver entities
 * into the raid engine, and closes facility records when their root block is removed or a Creative
 * player removes them. handleAction runs a fixed chain of checks before it dispatches to an action
 * handler, and it answers each rejection with a snapshot or a standalone rejection. Each player's
 * management session lives in a shared map that this class alone adds to or drops from here. A
 * per-thread flag makes root-removal events be ignored while the structure itself is being
 * changed. Creative removals are first queued with a claimed id and root, then re-checked against
 * the crosshair target before they run.
 */
package net.mcreator.iceeramen.systems.facilities;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalTargeting;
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
     * Each thread starts with false. While it is true on a thread, onRootRemoved returns early, so
     * block removals made under it do not close facility records.
     */
    private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * At most one session per player UUID. Hard failures (quarantine, ineligible manager, expiry,
     * out of range, unauthorized, raid lock, CLOSE) drop the entry. Soft rejections
     * (unauthenticated, replay, bad argument, stale view, awaiting repair, rate limit) keep it.
     */
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();

    /**
     * Holds the facility id and root a Creative player claimed. executeCreativeRemovalRequest
     * compares both against the current crosshair target before anything is removed.
     */
    private static final class PendingCreativeRemoval {
        private final UUID claimedFacilityId;
        private final BlockPos claimedRoot;
        private final long validateAtTick;

        private PendingCreativeRemoval(UUID claimedFacilityId, BlockPos claimedRoot,
                long validateAtTick) {
            this.claimedFacilityId = claimedFacilityId;
            this.claimedRoot = claimedRoot.func_185334_h();
            this.validateAtTick = validateAtTick;
        }
    }

    /**
     * Each rejection echoes the session id, revision, nonce and action back so the client can pair
     * it with its request. Once the tile resolves, the reply carries a full snapshot, and before
     * that it is a standalone rejection; deny is also called for the player.
     */
    public static void handleAction(ServerPlayerEntity player, UUID facilityId, BlockPos claimedRoot,
                                    String dimension, UUID sessionId, long snapshotRevision,
                                    int requestNonce,
                                    MiningFacilityNetwork.FacilityAction action, String argument) {
        // Malformed requests are dropped with no reply at all. The nonce must lie in 1..1000000000
        // and the revision must not be negative.
        if (player == null || facilityId == null || claimedRoot == null || dimension == null
                || sessionId == null || snapshotRevision < 0L
                || requestNonce <= 0
                || requestNonce > 1000000000
                || action == null
                || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        UUID playerId = player.func_110124_au();
        // Checked before the session lookup, so a quarantined world rejects every request and
        // discards the session, whatever the request holds.
        if (MiningFacilityWorldData.get(world).isQuarantined()) {
            MANAGEMENT_SESSIONS.remove(playerId);
            String message = "Mining facility data is read-only because it uses a newer schema.";
            sendStandaloneActionRejection(player, facilityId, claimedRoot, sessionId,
                    snapshotRevision, requestNonce, action, message);
            deny(player, facilityId, message);
            return;
        }
        ManagementSession session = MANAGEMENT_SESSIONS.get(playerId);
        // Both the server world key and the dimension string the client sent must name the
        // Overworld.
        if (!isEligibleManager(player)
                || !World.field_234918_g_.equals(world.func_234923_W_())
                || !"minecraft:overworld".equals(dimension)) {
            MANAGEMENT_SESSIONS.remove(playerId);
            String message = "The facility management session is no longer valid.";
            sendStandaloneActionRejection(player, facilityId, claimedRoot, sessionId,
                    snapshotRevision, requestNonce, action, message);
            deny(player, facilityId, message);
            return;
        }
        // The session is kept here, since it may still be valid for the facility it was opened on.
        if (session == null || !session.matches(facilityId, claimedRoot, dimension, sessionId)) {
            String message = "The facility management request was not authenticated.";
            sendStandaloneActionRejection(player, facilityId, claimedRoot, sessionId,
                    snapshotRevision, requestNonce, action, message);
            deny(player, facilityId, message);
            return;
        }
        long now = world.func_82737_E();
        // The tile is resolved only when the index entry's root equals the claimed root. Otherwise
        // the expiry goes out as a standalone rejection.
        if (session.isExpired(now)) {
            MANAGEMENT_SESSIONS.remove(playerId);
            MiningFacilityWorldData.FacilityIndexEntry expiredEntry =
                    MiningFacilityWorldData.get(world).get(facilityId);
            MiningFacilityTileEntity expiredTile = expiredEntry != null
                    && expiredEntry.rootPos.equals(claimedRoot)
                    ? resolveTile(world, facilityId, claimedRoot)
                    : null;
            if (expiredTile != null) {
                sendActionSnapshot(player, expiredTile, session, requestNonce, action,
                        ActionOutcome.rejected("The facility management session expired.").terminal());
            } else {
                sendStandaloneActionRejection(player, facilityId, claimedRoot, sessionId,
                        snapshotRevision, requestNonce, action,
                        "The facility management session expired.");
            }
            deny(player, facilityId, "The facility management session expired.");
            return;
        }
        // The nonce is consumed here, before CLOSE and before the stale, argument and rate-limit
        // checks. Every retry must therefore carry a new nonce, or it comes back as a replay.
        if (!session.acceptRequestNonce(requestNonce)) {
            MiningFacilityTileEntity replayTile = resolveTile(world, facilityId, claimedRoot);
            if (replayTile != null) {
                sendActionSnapshot(player, replayTile, session, requestNonce, action,
                        ActionOutcome.rejected(
                                "A replayed or out-of-order facility request was rejected."));
            } else {
                sendStandaloneActionRejection(player, facilityId, claimedRoot, sessionId,
                        snapshotRevision, requestNonce, action,
                        "A replayed or out-of-order facility request was rejected.");
            }
            deny(player, facilityId, "A replayed or out-of-order facility request was rejected.");
            return;
        }
        // CLOSE ends the session without sending any reply.
        if (action == MiningFacilityNetwork.FacilityAction.CLOSE) {
            MANAGEMENT_SESSIONS.remove(playerId);
            return;
        }
        MiningFacilityWorldData.FacilityIndexEntry entry = MiningFacilityWorldData.get(world).get(facilityId);
        // A facility id paired with a root other than the indexed one resolves to no tile. That
        // request is then treated as out of range.
        MiningFacilityTileEntity tile = entry != null && entry.rootPos.equals(claimedRoot)
                ? resolveTile(world, facilityId, claimedRoot)
                : null;
        if (tile == null || !validateReachAndSight(player, tile)) {
            MANAGEMENT_SESSIONS.remove(playerId);
            if (tile != null) {
                sendActionSnapshot(player, tile, session, requestNonce, action,
                        ActionOutcome.rejected("The facility is no longer in management range.").terminal());
            } else {
                sendStandaloneActionRejection(player, facilityId, claimedRoot, sessionId,
                        snapshotRevision, requestNonce, action,
                        "The facility is no longer in management range.");
            }
            deny(player, facilityId, "The facility is no longer in management range.");
            return;
        }
        // Village access is refreshed and the facility reconciled before its state is read, so the
        // ownership checks below see current data.
        session.lastValidationTick = now;
        MiningFacilityVillageAccess.refreshAuthoritative(player);
        reconcileForAccess(world, tile);
        MiningFacilityDomainState state = tile.state();
        String trimmedArgument = argument == null ? "" : argument.trim();
        boolean requiresVillageArgument =
                action == MiningFacilityNetwork.FacilityAction.ASSIGN_VILLAGE;
        // ASSIGN_VILLAGE needs a non-empty trimmed argument and every other action needs an empty
        // one, at most 64 characters after trimming. For example, ASSIGN_VILLAGE with "" gives
        // true != false and is rejected, while REFRESH with "  " trims to empty, gives false !=
        // false and passes.
        if (requiresVillageArgument != !trimmedArgument.isEmpty()
                || trimmedArgument.length() > 64) {
            sendActionSnapshot(player, tile, session, requestNonce, action,
                    ActionOutcome.rejected("That facility action argument is invalid."));
            deny(player, facilityId, "That facility action argument is invalid.");
            return;
        }
        boolean administratorAction = isAdministratorAction(action);
        boolean repairAction = action == MiningFacilityNetwork.FacilityAction.REPAIR;
        // Administrator actions need the village-assignment permission. REPAIR accepts the owner
        // or that permission, and every other action needs the owner.
        boolean authorized = administratorAction
                ? MiningFacilityVillageAccess.canAssignVillage(player)
                : repairAction
                ? MiningFacilityOwnership.isOwnedBy(player, state)
                        || MiningFacilityVillageAccess.canAssignVillage(player)
                : MiningFacilityOwnership.isOwnedBy(player, state);
        if (!authorized) {
            MANAGEMENT_SESSIONS.remove(playerId);
            String message = administratorAction
                    ? "Creative mode and the facility village assignment permission "
                            + "are required."
                    : repairAction
                    ? "Only the facility owner, assigned village, or an authorized "
                            + "administrator can repair this facility."
                    : "Only the facility owner can manage this facility.";
            sendActionSnapshot(player, tile, session, requestNonce, action,
                    ActionOutcome.rejected(message).terminal());
            deny(player, facilityId, message);
            return;
        }
        // The client's revision must equal both the session's and the tile's. The rejection is
        // soft and its snapshot brings the view up to date.
        if (snapshotRevision != session.snapshotRevision
                || snapshotRevision != tile.getManagementRevision()) {
            sendActionSnapshot(player, tile, session, requestNonce, action,
                    ActionOutcome.rejected("That facility view was stale; it has been refreshed."));
            deny(player, facilityId, "That facility view was stale; it has been refreshed.");
            return;
        }
        // REFRESH returns before the repair, raid-lock and rate-limit checks. It still works while
        // the facility is locked or awaiting repair.
        if (action == MiningFacilityNetwork.FacilityAction.REFRESH) {
            sendActionSnapshot(player, tile, session, requestNonce, action,
                    ActionOutcome.success("Facility data refreshed.", 0L, false));
            return;
        }
        // While a repair is pending, REPAIR is the only action let through.
        if (state.isAwaitingRepair()
                && action != MiningFacilityNetwork.FacilityAction.REPAIR) {
            sendActionSnapshot(player, tile, session, requestNonce, action,
                    ActionOutcome.rejected("This facility must be repaired before it can be managed."));
            deny(player, facilityId, "This facility must be repaired before it can be managed.");
            return;
        }
        if (state.getRaidState().getPhase().locksManagement()) {
            MANAGEMENT_SESSIONS.remove(playerId);
            sendActionSnapshot(player, tile, session, requestNonce, action,
                    ActionOutcome.rejected(
                            "Facility management is locked during capture or vulnerability.").terminal());
            deny(player, facilityId, "Facility management is locked during capture or vulnerability.");
            return;
        }
        // recordAction runs only for requests that pass every check. Rejected requests are never
        // recorded.
        if (!session.canActAt(now)) {
            sendActionSnapshot(player, tile, session, requestNonce, action,
                    ActionOutcome.rejected("Facility management requests are arriving too quickly."));
            deny(player, facilityId, "Facility management requests are arriving too quickly.");
            return;
        }
        session.recordAction(now);
        // These revisions are captured so the code after the switch can tell whether the handler
        // already advanced them.
        long managementRevisionBefore = tile.getManagementRevision();
        long interactionRevisionBefore = tile.getInteractionRevision();
        long domainRevisionBefore = state.getRevision();
        ActionOutcome outcome;
        switch (action) {
            case COLLECT:
                CollectionResult collection = collectOutput(player, tile);
                outcome = collection.mutated
                        ? ActionOutcome.success(collection.message, collection.amount, true)
                        : ActionOutcome.noOp(collection.message);
                break;
            case DEPOSIT_ONE:
                outcome = depositFuel(player, tile, 1);
                break;
            case DEPOSIT_ALL:
                // Integer.MAX_VALUE serves as the cap meaning "deposit everything".
                outcome = depositFuel(player, tile, Integer.MAX_VALUE);
                break;
            case WITHDRAW:
                outcome = withdrawFuel(player, tile);
                break;
            case UPGRADE:
                upgrade(player, tile);
                // upgrade returns no result, so success is judged by whether the domain revision
                // changed. For example, 12 before and 12 after gives a no-op.
                boolean upgraded = tile.state().getRevision() != domainRevisionBefore;
                outcome = upgraded
                        ? ActionOutcome.success("Facility upgrade completed.", 0L, true)
                        : ActionOutcome.noOp("The facility upgrade did not change the current tier.");
                break;
            case ASSIGN_VILLAGE:
                outcome = reassignVillageOwner(player, tile, trimmedArgument);
                break;
            case UNASSIGN_VILLAGE:
                outcome = reassignVillageOwner(player, tile, null);
                break;
            case REPAIR:
                outcome = repairFacility(player, tile);
                break;
            // REFRESH and CLOSE returned earlier. This branch handles only any other action
            // constants.
            default:
                outcome = ActionOutcome.rejected("That facility action is not supported.");
                break;
        }
        // After a mutation, each revision the handler left unchanged is advanced here. If
        // management stayed at 7 it becomes 7 plus one step, which makes older client snapshots
        // stale; a handler that already moved it is not bumped again. The state is then marked
        // changed and the index snapshot persisted.
        if (outcome.mutated) {
            if (tile.getManagementRevision() == managementRevisionBefore) {
                tile.advanceManagementRevision();
            }
            if (tile.getInteractionRevision() == interactionRevisionBefore) {
                tile.invalidateInteractionSessions();
            }
            tile.markStateChanged(true);
            persistIndexSnapshot(world, tile);
        }
        // No-ops and successes both end with a snapshot carrying the outcome.
        sendActionSnapshot(player, tile, session, requestNonce, action, outcome);
    }

    /**
     * Result of collectOutput. collected clamps a negative amount to 0 and marks it as mutated,
     * while denied carries no amount and no mutation.
     */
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
            return new CollectionResult(message, Math.max(0L, amount), true);
        }

        private static CollectionResult denied(String message) {
            return new CollectionResult(message, 0L, false);
        }
    }

    public static void handleProxyDamage(ServerWorld world,
            MiningFacilityDamageReceiverEntity receiver,
            DamageSource source, float amount) {
        MiningFacilityDamageService.handleDamage(world, receiver, source, amount);
    }

    /**
     * A tile is returned only if the receiver's UUID equals the receiver id the tile records. A
     * receiver not recorded by its tile resolves to null.
     */
    static MiningFacilityTileEntity resolveDamageTarget(ServerWorld world,
            MiningFacilityDamageReceiverEntity receiver) {
        if (world == null || receiver == null || receiver.getFacilityId() == null) {
            return null;
        }
        MiningFacilityTileEntity tile =
                resolveTile(world, receiver.getFacilityId(), receiver.getRootPos());
        return tile != null && receiver.func_110124_au().equals(tile.getReceiverId()) ? tile : null;
    }

    /**
     * Each guard returns silently: bad input, damage policy, quarantine of world or tile, a
     * personal owner hitting their own facility, an unsettled upgrade, and the raid state refusing
     * this village at this time. Only then does the raid engine apply the damage.
     */
    static void applyAuthorizedDamage(ServerWorld world, MiningFacilityTileEntity tile,
            VillageMissionTypes.VillageId attackerVillage, @Nullable UUID responsiblePlayerId,
            float amount) {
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
        MiningFacilityDomainState state = tile.state();
        UUID personalOwner = MiningFacilityOwnership
                .personalPlayerId(state.getOwnerVillageId());
        if (personalOwner != null && personalOwner.equals(responsiblePlayerId)) {
            return;
        }
        if (hasUnsettledUpgrade(data, state)) {
            return;
        }
        long now = world.func_82737_E();
        if (!state.getRaidState().canAcceptDamageFrom(attackerVillage.name(), now)) {
            return;
        }
        MiningFacilityRaidEngine.DamageResult damage = MiningFacilityRaidEngine.applyDamage(
                state, attackerVillage.name(), responsiblePlayerId, amount, now);
        if (!damage.isAccepted()) {
            return;
        }
        // The state is marked changed before the half-health alert, so any alert follows an
        // accepted hit.
        tile.markStateChanged(true);
        maybeSendHalfHealthAlert(world, tile);
        // A destroyed facility goes to resolveDestruction, and the sound plays only when a player
        // caused the damage. A surviving facility is persisted and its owner gets a raid card.
        if (damage.isDestroyed()) {
            resolveDestruction(world, tile);
            if (responsiblePlayerId != null) {
                playCombatDestructionSound(world, tile);
            }
        } else {
            persistIndexSnapshot(world, tile);
            sendRaidCardToOwner(world.func_73046_m(), tile, true);
        }
    }

    /**
     * Plays at the center of the facility's damage bounds with volume 2.0 and pitch 0.88. The null
     * player argument means no player is left out of the sound.
     */
    private static void playCombatDestructionSound(ServerWorld world, MiningFacilityTileEntity tile) {
        if (world == null || tile == null || tile.getResource() == null) {
            return;
        }
        AxisAlignedBB bounds =
                MiningFacilityFootprint.damageBounds(tile.getResource(), tile.func_174877_v(),
                        tile.getFacing());
        Vector3d center = bounds.func_189972_c();
        world.func_184148_a((PlayerEntity) null, center.field_72450_a, center.field_72448_b,
                center.field_72449_c, SoundEvents.field_187539_bB, SoundCategory.BLOCKS, 2.0F,
                0.88F);
    }

    /**
     * While the world data is quarantined, any receiver with a facility id counts as valid without
     * a tile lookup. Otherwise the receiver must match its tile's recorded receiver id.
     */
    public static boolean isValidReceiver(ServerWorld world,
            MiningFacilityDamageReceiverEntity receiver) {
        if (world == null || receiver == null || receiver.getFacilityId() == null) {
            return false;
        }
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined()) {
            return true;
        }
        MiningFacilityTileEntity tile =
                resolveTile(world, receiver.getFacilityId(), receiver.getRootPos());
        return tile != null && receiver.func_110124_au().equals(tile.getReceiverId());
    }

    public static void onPartRemoved(World rawWorld, BlockPos partPos) {
        // Only removal of the root block closes an active facility record.
    }

    /**
     * Ignores client worlds, removals made while the structure-mutation flag is set, non-server
     * worlds and dimensions other than the Overworld. Only an entry whose active root is exactly
     * this position is removed, without loot.
     */
    public static void onRootRemoved(World rawWorld, BlockPos rootPos, BlockState oldState) {
        if (rawWorld == null
                || rawWorld.field_72995_K
                || isStructureMutation()
                || !(rawWorld instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) rawWorld;
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            return;
        }
        MiningFacilityWorldData.FacilityIndexEntry entry = MiningFacilityWorldData.get(world)
                .findExactActiveRoot(rootPos);
        if (entry != null) {
            removeFacilityWithoutLoot(world, entry);
        }
    }

    public static boolean isStructureMutation() {
        return STRUCTURE_MUTATION.get();
    }

    /**
     * The sequence is accepted before the mode checks, so a denied request still uses up its
     * sequence number. enqueue returning false means a removal is already pending for this player,
     * and the denial says so.
     */
    private static void handleCreativeRemovalRequest(ServerPlayerEntity player,
            UUID claimedFacilityId, BlockPos claimedRoot, int sequence) {
        if (player == null || claimedFacilityId == null || claimedRoot == null
                || sequence <= 0
                || sequence > 1000000000
                || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        if (!acceptInteractionStartSequence(player.func_110124_au(), sequence)) {
            deny(player, claimedFacilityId,
                    "A replayed or out-of-order facility removal was rejected.");
            return;
        }
        if (!player.func_184812_l_()
                || player.func_175149_v()
                || !player.func_70089_S()) {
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
        if (!CreativeStructureRemovalService
                .enqueue(player,
                        CreativeStructureRemovalTargeting.Kind.MINING_FACILITY,
                        claimedFacilityId, claimedRoot)) {
            deny(player, claimedFacilityId,
                    "A Creative structure-removal request is already pending.");
        }
    }

    /**
     * If the player is no longer an eligible Creative player, it returns with no message. The
     * crosshair target must match the claimed id and root, and the index entry must agree on the
     * root, before creativeRemove runs.
     */
    private static void executeCreativeRemovalRequest(ServerPlayerEntity player,
            PendingCreativeRemoval request) {
        if (player == null || request == null
                || !player.func_184812_l_()
                || player.func_175149_v()
                || !player.func_70089_S()
                || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            deny(player, request.claimedFacilityId,
                    "Mining facilities can only be removed in the Overworld.");
            return;
        }

        MiningFacilityTileEntity selected = resolveCreativeRemovalTarget(world, player);
        if (selected == null
                || !request.claimedFacilityId.equals(selected.getFacilityId())
                || !request.claimedRoot.equals(selected.func_174877_v())) {
            deny(player, request.claimedFacilityId,
                    "The Creative removal target is no longer under your crosshair.");
            return;
        }

        MiningFacilityWorldData.FacilityIndexEntry entry =
                MiningFacilityWorldData.get(world).get(selected.getFacilityId());
        if (entry == null || !entry.rootPos.equals(selected.func_174877_v())) {
            deny(player, request.claimedFacilityId,
                    "The mining facility index no longer matches that target.");
            return;
        }
        creativeRemove(player, entry);
    }
}
