/*
 * Runs the server side of pasture facilities. Two static maps, keyed by player UUID, hold each
 * player's interaction session and management session. Opening a management session records the
 * pasture's revisions and sends a snapshot. validateManagementSession then checks later requests
 * against that record, and performAction applies a requested facility action to the tile's domain
 * state. Village reassignment writes the durable world index first and the tile second, and it
 * reverses the index write if the tile refuses. Every client-facing result travels as an NBT
 * payload through PastureNetwork's session, snapshot or notice channels.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {
    /**
     * Keyed by player UUID, so each player holds at most one interaction session, just as
     * MANAGEMENT_SESSIONS holds at most one management session per player.
     */
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
    /**
     * Pre-incremented on each management open, so the first session gets generation 1. The value
     * ends up in closure notice ids, which keeps notices for successive sessions of the same
     * pasture distinct.
     */
    private static long nextManagementGeneration;

    private enum InteractionMode { FRIENDLY, ADMIN_PENDING, HOSTILE }

    /**
     * Result of one facility action. success always reports mutated as true. noOp and rejected
     * both report an accepted amount of 0 and mutated as false, and differ only in their status.
     */
    private static final class ActionOutcome {
        private final PastureNetwork.ActionResultStatus status;
        private final long acceptedAmount;
        private final String message;
        private final boolean mutated;
        private ActionOutcome(PastureNetwork.ActionResultStatus status, long amount, String message, boolean mutated) {
            this.status = status; this.acceptedAmount = amount; this.message = message; this.mutated = mutated;
        }
        private static ActionOutcome success(long amount, String message) {
            return new ActionOutcome(PastureNetwork.ActionResultStatus.SUCCESS, amount, message, true);
        }
        private static ActionOutcome noOp(String message) {
            return new ActionOutcome(PastureNetwork.ActionResultStatus.NO_OP, 0L, message, false);
        }
        private static ActionOutcome rejected(String message) {
            return new ActionOutcome(PastureNetwork.ActionResultStatus.REJECTED, 0L, message, false);
        }
    }

    /**
     * Tells the client that no session is running: active false, complete true, state IDLE. It
     * echoes the caller's sequence number. A null pasture id leaves out both id keys, and a null
     * message is sent as an empty string.
     */
    private static void sendInactiveSession(ServerPlayerEntity player, UUID pastureId, int sequence,
            String message) {
        CompoundNBT data = new CompoundNBT();
        if (pastureId != null) {
            data.func_186854_a("pasture_id", pastureId);
            data.func_186854_a("facility_id", pastureId);
        }
        data.func_74757_a("active", false);
        data.func_74757_a("complete", true);
        data.func_74778_a("state", "IDLE");
        data.func_74768_a("sequence", sequence);
        data.func_74778_a("message", message == null ? "" : message);
        PastureNetwork.sendSession(player, data);
    }

    /**
     * Does nothing when player or session is null. The notice id joins the pasture id and the
     * session generation, for example "<pasture uuid>:management_closed:3". The notice lasts 80
     * ticks, which is four seconds at 20 ticks per second.
     */
    private static void sendManagementClosed(ServerPlayerEntity player, ManagementSession session, String message) {
        if (player == null || session == null) return;
        CompoundNBT notice = new CompoundNBT();
        notice.func_186854_a("pasture_id", session.pastureId);
        notice.func_186854_a("facility_id", session.pastureId);
        notice.func_186854_a("management_session", session.sessionId);
        notice.func_74757_a("management_closed", true);
        notice.func_74778_a("notice_id", session.pastureId + ":management_closed:" + session.generation);
        notice.func_74778_a("kind", "management_closed");
        notice.func_74778_a("title", "Pasture");
        notice.func_74778_a("message", message == null ? "Pasture management closed." : message);
        notice.func_74778_a("severity", "warning");
        notice.func_74768_a("duration_ticks", 80);
        PastureNetwork.sendNotice(player, notice);
    }

    /**
     * Reports the progress of an interaction. While active, the state is COLLECTING for FRIENDLY,
     * MANAGING for ADMIN_PENDING and CAPTURING for HOSTILE; when inactive it is always IDLE. The
     * mode label for HOSTILE is CAPTURE.
     */
    private static void sendSessionProgress(ServerPlayerEntity player, PastureTileEntity tile,
            InteractionSession session, boolean active, String message) {
        CompoundNBT data = new CompoundNBT();
        data.func_186854_a("pasture_id", session.pastureId);
        data.func_186854_a("facility_id", session.pastureId);
        data.func_74757_a("active", active);
        data.func_74757_a("complete", !active);
        data.func_74778_a("state", active ? session.mode == InteractionMode.FRIENDLY ? "COLLECTING"
                : session.mode == InteractionMode.ADMIN_PENDING ? "MANAGING" : "CAPTURING" : "IDLE");
        data.func_74778_a("mode", session.mode == InteractionMode.FRIENDLY ? "FRIENDLY"
                : session.mode == InteractionMode.ADMIN_PENDING ? "ADMIN" : "CAPTURE");
        long now = player.field_70170_p.func_82737_E();
        // Friendly and admin progress is the time elapsed since the session started, clamped at
        // zero. A session started at tick 100 and read at tick 130 shows 30 of 40 ticks. Capture
        // progress comes from the raid state instead, and it is 0 when there is no tile.
        long progress = session.mode == InteractionMode.FRIENDLY || session.mode == InteractionMode.ADMIN_PENDING
                ? Math.max(0L, now - session.startTick)
                : tile == null ? 0L : tile.state().getRaidState().getCaptureProgressTicks();
        data.func_74772_a("progress_ticks", progress);
        data.func_74772_a("required_ticks", session.mode == InteractionMode.FRIENDLY
                || session.mode == InteractionMode.ADMIN_PENDING ? 40L
                : 300L);
        data.func_74768_a("sequence", session.sequence);
        // Without a tile, the revision is reported as 0.
        data.func_74772_a("revision", tile == null ? 0L : tile.getInteractionRevision());
        data.func_74778_a("message", message == null ? "" : message);
        PastureNetwork.sendSession(player, data);
    }

    private static void openManagementSession(ServerPlayerEntity player, PastureTileEntity tile) {
        // Opening requires all of these: the player is alive and not a spectator, is in a server
        // world and in the overworld, and either owns the pasture or holds village-assignment
        // access; the raid phase must also not lock management. If any check fails, the method
        // returns quietly and sends nothing.
        if (player == null || tile == null || !player.func_70089_S() || player.func_175149_v()
                || !(player.field_70170_p instanceof ServerWorld)
                || !World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())
                || !(PastureOwnership.isOwnedBy(player, tile.state())
                || MiningFacilityVillageAccess.canAssignVillage(player))
                || tile.state().getRaidState().getPhase().locksManagement()) {
            return;
        }
        long now = player.field_70170_p.func_82737_E();
        long generation = ++nextManagementGeneration;
        // The session expires 6000 ticks (five minutes) after opening.
        ManagementSession session = new ManagementSession(player.func_110124_au(), tile.getPastureId(),
                tile.func_174877_v(), UUID.randomUUID(), now + 6000L, generation,
                tile.getManagementRevision());
        // Replaces any earlier management session of this player, and no closure notice is sent
        // for the replaced one.
        MANAGEMENT_SESSIONS.put(player.func_110124_au(), session);
        // The snapshot is sent before the domain revision and send tick are recorded. The session
        // keeps two values: the management revision captured in its constructor, which requests
        // are checked against, and the domain state revision, which is recorded here.
        PastureNetwork.sendSnapshot(player, buildSnapshot(player, tile, session), true);
        session.lastSentDomainRevision = tile.state().getRevision();
        session.lastSnapshotSentTick = now;
    }

    /**
     * Returns null when the request may proceed; otherwise it returns the message to show the
     * player. The checks run in this order: dimension string, player state, session identity
     * (session id, player, pasture id and root position), world data, expiry and nonce, revision,
     * and reach. Only a request that passes every check updates lastValidatedTick.
     */
    @Nullable
    private static String validateManagementSession(ServerPlayerEntity player, PastureTileEntity tile,
            ManagementSession session, UUID claimedSession, String dimension, long revision, int nonce, long now) {
        if (!"minecraft:overworld".equals(dimension)) return "The pasture dimension is invalid.";
        if (player == null || !player.func_70089_S() || player.func_175149_v()
                || !(player.field_70170_p instanceof ServerWorld)
                || !World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())) {
            return "You can no longer manage this pasture.";
        }
        if (tile == null || session == null || !session.sessionId.equals(claimedSession)
                || !session.playerId.equals(player.func_110124_au())
                || !session.pastureId.equals(tile.getPastureId())
                || !session.root.equals(tile.func_174877_v())) {
            return "The pasture management session expired.";
        }
        PastureWorldData data = PastureWorldData.get((ServerWorld) player.field_70170_p);
        // The world index entry for this pasture must still match the tile, and quarantined data
        // refuses every request.
        if (data.isQuarantined() || !indexMatchesTile(data.get(tile.getPastureId()), tile)) {
            return "Pasture data is unavailable or no longer authoritative.";
        }
        // Expiry is inclusive: a request at exactly expiresAtTick still passes. The nonce must be
        // strictly greater than the last one recorded, so with a recorded nonce of 5, a request
        // with 5 is rejected and one with 6 passes.
        if (now > session.expiresAtTick || nonce <= session.lastRequestNonce) {
            return "A stale or replayed pasture request was rejected.";
        }
        // The revision must equal both the tile's current management revision and the one captured
        // when the session opened. Any management change since opening therefore forces the client
        // to reopen the screen.
        if (revision != tile.getManagementRevision() || revision != session.snapshotRevision) {
            return "The pasture changed; reopen its management screen.";
        }
        if (!validateReachAndSight(player, tile)) {
            return "You can no longer manage this pasture.";
        }
        session.lastValidatedTick = now;
        return null;
    }

    /**
     * Any raid phase that locks management rejects every action. A RuntimeException thrown from
     * any branch, including the rollback failure in reassignVillageOwner, comes back as a generic
     * rejection rather than propagating.
     */
    private static ActionOutcome performAction(ServerPlayerEntity player, PastureTileEntity tile,
            PastureNetwork.FacilityAction action, String actionArgument) {
        PastureDomainState state = tile.state();
        if (state.getRaidState().getPhase().locksManagement()) {
            return ActionOutcome.rejected("Pasture management is locked during capture or vulnerability.");
        }
        try {
        switch (action) {
            case SELECT_COW:
            case SELECT_SHEEP: {
                PastureSpecies species = action == PastureNetwork.FacilityAction.SELECT_COW
                        ? PastureSpecies.COW : PastureSpecies.SHEEP;
                // Choosing the species already selected is a no-op and leaves the state untouched.
                if (state.getPrimarySpecies() == species) return ActionOutcome.noOp(
                        species == PastureSpecies.COW ? "Cows are already selected." : "Sheep are already selected.");
                state.selectPrimarySpecies(species);
                return ActionOutcome.success(1L, species == PastureSpecies.COW
                        ? "Pasture switched to cows." : "Pasture switched to sheep.");
            }
            case DEPOSIT_ONE:
            case DEPOSIT_ALL: {
                // DEPOSIT_ONE asks for one wheat and DEPOSIT_ALL asks for all the wheat carried.
                // The engine works on a copy and returns how much it accepted. With 64 held and
                // room for 20, only 20 are taken from the inventory, and then the copy is
                // committed against the original state.
                int available = countItem(player, Items.field_151015_O);
                if (available <= 0) return ActionOutcome.noOp("You have no wheat to deposit.");
                int requested = action == PastureNetwork.FacilityAction.DEPOSIT_ONE ? 1 : available;
                PastureDomainState candidate = state.copy();
                int deposited = PastureProductionEngine.depositWheat(candidate, requested);
                if (deposited <= 0) return ActionOutcome.noOp("The pasture wheat buffer is full.");
                // If the inventory removal fails or the tile refuses the commit, the action is
                // rejected.
                if (!removeItem(player, Items.field_151015_O, deposited) || !tile.commitDomainState(state, candidate)) {
                    return ActionOutcome.rejected("The wheat deposit could not be committed.");
                }
                return ActionOutcome.success(deposited, "Wheat deposited.");
            }
            case WITHDRAW: {
                // The withdrawal is capped by free inventory space. With 100 uncommitted wheat and
                // room for 64, the request is 64. Unlike a deposit, this branch changes the live
                // state directly, and it inserts whatever amount the engine reports back.
                int requested = state.getProductionState().getUncommittedWheat();
                int capacity = freeCapacity(player, Items.field_151015_O);
                int withdrawn = Math.min(requested, capacity);
                if (withdrawn <= 0) return ActionOutcome.noOp(requested <= 0
                        ? "There is no uncommitted wheat to withdraw." : "Your inventory is full.");
                withdrawn = PastureProductionEngine.withdrawUncommittedWheat(state, withdrawn);
                insertItem(player, Items.field_151015_O, withdrawn);
                return ActionOutcome.success(withdrawn, "Wheat withdrawn.");
            }
            case COLLECT: {
                // Collecting nothing counts as a no-op, not a rejection.
                long collected = collectAll(player, state);
                return collected > 0L ? ActionOutcome.success(collected, "Pasture goods collected.")
                        : ActionOutcome.noOp("There are no pasture goods you can carry.");
            }
            case UPGRADE:
                return performUpgrade(player, tile, state);
            case ASSIGN_VILLAGE:
                return reassignVillageOwner(player, tile, actionArgument);
            case UNASSIGN_VILLAGE:
                // A null argument takes the blank-village path, which returns the pasture to its
                // placer's personal ownership.
                return reassignVillageOwner(player, tile, null);
            default:
                return ActionOutcome.rejected("Unsupported pasture action.");
        }
        } catch (RuntimeException exception) {
            return ActionOutcome.rejected("The pasture action could not be completed.");
        }
    }

    /**
     * Passes through permission, quarantine, village resolution, raid lock, raid protection and
     * unsettled-upgrade checks before anything is written. Each failed check returns a rejection
     * and leaves the index and the tile unchanged.
     */
    private static ActionOutcome reassignVillageOwner(ServerPlayerEntity administrator, PastureTileEntity tile,
            @Nullable String requestedVillage) {
        if (administrator == null || tile == null || !tile.isInitialized()
                || !(administrator.field_70170_p instanceof ServerWorld)
                || !MiningFacilityVillageAccess.canAssignVillage(administrator)) {
            return ActionOutcome.rejected("Creative mode and the pasture village assignment permission are required.");
        }
        ServerWorld world = (ServerWorld) administrator.field_70170_p;
        PastureWorldData data = PastureWorldData.get(world);
        PastureDomainState current = tile.state();
        PastureRaidState raid = current.getRaidState();
        if (data.isQuarantined()) return ActionOutcome.rejected("Pasture data is read-only.");
        if (!MiningFacilityVillageAccess.canResolveVillage(administrator)) {
            return ActionOutcome.rejected("LuckPerms village information is temporarily unavailable.");
        }
        if (raid.getPhase().locksManagement()) {
            return ActionOutcome.rejected("Village assignment is locked during capture or vulnerability.");
        }
        if (raid.isProtectedAt(world.func_82737_E())) {
            return ActionOutcome.rejected("Village assignment is locked during raid protection.");
        }
        if (hasUnsettledUpgrade(data, current)) {
            return ActionOutcome.rejected(
                    "Finish reconciling the paid pasture upgrade before changing its village.");
        }

        String targetOwner;
        String targetDisplay;
        // A null or blank village name makes the placer the owner and labels the pasture Personal
        // / Unassigned.
        if (requestedVillage == null || requestedVillage.trim().isEmpty()) {
            targetOwner = PastureOwnership.forPlacer(null, current.getPlacerId());
            targetDisplay = "Personal / Unassigned";
        } else {
            String canonical = LuckPermsVillageIntegration.canonicalVillageName(requestedVillage);
            VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(canonical);
            // The name is canonicalised before parsing, and an empty canonical name or an
            // unparsable village is rejected.
            if (canonical.isEmpty() || village == null) {
                return ActionOutcome.rejected("That village is not available for pasture assignment.");
            }
            targetOwner = village.name();
            targetDisplay = village.displayName() + " Village";
        }
        if (targetOwner.equals(current.getOwnerId())) {
            return ActionOutcome.noOp("This pasture already belongs to " + targetDisplay + ".");
        }

        PastureDomainState replacement;
        byte[] currentImage;
        byte[] replacementImage;
        // The replacement state and both encoded images are prepared before any write. A failure
        // here therefore leaves the index and the tile untouched.
        try {
            replacement = current.withOwnerIdentity(targetOwner);
            currentImage = PastureStateCodec.encode(current);
            replacementImage = PastureStateCodec.encode(replacement);
        } catch (IOException | RuntimeException exception) {
            return ActionOutcome.rejected("The pasture assignment could not be prepared safely.");
        }

        // The expected current owner is passed along with the target owner. The index update is
        // refused if it no longer holds that owner or, per the message, if the target village
        // already has an active pasture.
        if (!data.reassignOwner(current.getPastureId(), current.getOwnerId(), targetOwner, replacementImage)) {
            return ActionOutcome.rejected(
                    targetDisplay + " already has an active pasture, or the pasture changed while assigning it.");
        }
        // Saves the world's data storage right after the index write; the rollback path saves
        // again after its reverse write.
        world.func_217481_x().func_212775_b();
        // If the tile refuses the new identity, the index swap is reversed using the encoded
        // before-image. If that reversal also fails, an IllegalStateException is thrown, which
        // performAction turns into a rejection.
        if (!tile.commitOwnerReassignment(current, replacement)) {
            // Restore the before-image in the durable index so it does not diverge from the tile.
            if (!data.reassignOwner(
                    current.getPastureId(), targetOwner, current.getOwnerId(), currentImage)) {
                throw new IllegalStateException(
                        "Pasture assignment failed after its durable index committed.");
            }
            world.func_217481_x().func_212775_b();
            return ActionOutcome.rejected("The pasture changed while its village assignment was committing.");
        }
        UUID pastureId = current.getPastureId();
        UUID administratorId = administrator.func_110124_au();
        // Only after both commits succeed are other viewers dropped. The administrator's own
        // management session survives.
        invalidateSessionsAfterOwnerChange(world, pastureId, administratorId);
        return ActionOutcome.success(0L, "Pasture assigned to " + targetDisplay + ".");
    }

    /**
     * Loops over copies of the entry sets, so removing entries during iteration is allowed. An
     * entry is notified only if the removal returned that same session object. Players who are not
     * online lose their session without any message. The administrator's interaction session is
     * removed too, because retainedManager applies only to management sessions.
     */
    private static void invalidateSessionsAfterOwnerChange(ServerWorld world, UUID pastureId, UUID retainedManager) {
        for (Map.Entry<UUID, InteractionSession> entry : new ArrayList<>(SESSIONS.entrySet())) {
            InteractionSession session = entry.getValue();
            if (!pastureId.equals(session.pastureId)) continue;
            if (removeInteractionSession(entry.getKey()) != session) continue;
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(entry.getKey());
            if (player != null) {
                sendInactiveSession(player, pastureId, session.sequence,
                        "The pasture ownership changed; interact again.");
            }
        }
        for (Map.Entry<UUID, ManagementSession> entry : new ArrayList<>(MANAGEMENT_SESSIONS.entrySet())) {
            ManagementSession session = entry.getValue();
            if (!pastureId.equals(session.pastureId) || entry.getKey().equals(retainedManager)) continue;
            if (MANAGEMENT_SESSIONS.remove(entry.getKey()) != session) continue;
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(entry.getKey());
            if (player != null) {
                sendManagementClosed(player, session,
                        "The pasture ownership changed; reopen its management screen.");
            }
        }
    }

    /**
     * True for exactly the two village-assignment actions.
     */
    private static boolean isAdministratorAction(PastureNetwork.FacilityAction action) {
        return action == PastureNetwork.FacilityAction.ASSIGN_VILLAGE
                || action == PastureNetwork.FacilityAction.UNASSIGN_VILLAGE;
    }

    /**
     * An upgrade counts as unsettled when any of its receipts is invalid or not yet applied;
     * missing data is treated as unsettled as well.
     */
    private static boolean hasUnsettledUpgrade(PastureWorldData data, PastureDomainState state) {
        // Null data or a null state counts as unsettled, so reassignment is blocked.
        if (data == null || state == null) return true;
        // Only receipts of kind "upgrade" for this pasture are read, and a pasture with none of
        // them is settled.
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForPasture(
                state.getPastureId(), "upgrade").entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!PastureReceiptValidator.isValid(entry.getKey(), receipt)) return true;
            // The status must be exactly "applied", compared case-sensitively.
            if (!"applied".equals(receipt.func_74779_i("Status"))) return true;
        }
        return false;
    }

}
