/*
 * Records and checks evidence that a village mission turn-in reached disk in three stores: the
 * turn-in journal, the world mission data file and the player's data file. The journal writers
 * first synchronize the journal with the in-memory mission data and only then append a phase
 * record (PREPARED, COMMITTED, ABORTED or ACKNOWLEDGED), returning whether that append persisted.
 * saveTerminalWorld works as a poll: it schedules a canonical world save and keeps returning false
 * until a later call finds the durable checkpoint matching the pending one. The player marker
 * methods save or read the player file and classify the stored marker as a MarkerState, while the
 * static NBT helpers compare already-read roots against in-memory expectations.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.io.File;
import java.util.UUID;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Persists and verifies mission turn-in evidence in the turn-in journal, the
 * world mission data file and the per-player data file.
 */
final class VillageMissionTurnInPersistence {

    /**
     * MATCH means the stored marker equals the expected one. ABSENT means there is no player file
     * or no marker under the receipt. MISMATCH means a marker exists but differs, no expectation
     * was given, or the boolean receipt is not set. UNAVAILABLE covers bad arguments, a file that
     * could not be forced, or a failed read.
     */
    enum MarkerState {
        MATCH,
        ABSENT,
        MISMATCH,
        UNAVAILABLE
    }

    /**
     * Not instantiable; all members are static.
     */
    private VillageMissionTurnInPersistence() {
    }

    /**
     * Appends a PREPARED or COMMITTED journal record for the receipt and returns the append's
     * result. Any other requiredState, such as "ABORTED", returns false without writing anything.
     * Null arguments, a missing overworld, a failed synchronize or a runtime exception also give
     * false.
     */
    static boolean saveWorldSettlement(MinecraftServer server, VillageMissionSavedData data,
                                       VillageMissionInstance instance, String receipt,
                                       String requiredState) {
        if (server == null || data == null || instance == null || receipt == null
                || requiredState == null) {
            return false;
        }
        // The overworld is only checked for presence here; the diagnostics scope names the
        // dimension by a literal string rather than using this object.
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            return false;
        }
        try {
            try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics.beginCritical(
                    "mission.procurement.journal_force_verify",
                    1L, "minecraft:overworld")) {
                // Nothing is appended unless synchronize succeeds first, so a failed
                // synchronization leaves the journal untouched.
                if (!VillageMissionTurnInJournal.synchronize(server, data)) {
                    return false;
                }
                // Only the PREPARED and COMMITTED states are journaled here.
                VillageMissionTurnInJournal.Phase phase;
                if ("PREPARED".equals(requiredState)) {
                    phase = VillageMissionTurnInJournal.Phase.PREPARED;
                } else if ("COMMITTED".equals(requiredState)) {
                    phase = VillageMissionTurnInJournal.Phase.COMMITTED;
                } else {
                    return false;
                }
                boolean persisted = VillageMissionTurnInJournal.append(
                        server, data, instance, receipt, phase);
                // The journal file size is looked up only while the scope is measuring, so
                // unmeasured calls skip that work.
                if (scope.isMeasuring()) {
                    scope.fileSizeBytes(VillageMissionTurnInJournal.fileSizeForDiagnostics(server));
                }
                return persisted;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Polls toward a durable world checkpoint for a terminal instance whose receipt is committed
     * in the journal. It returns true only when the durable checkpoint already matches the pending
     * one. A call that schedules a save, or finds one still in flight, returns false, so a caller
     * has to poll again.
     */
    static boolean saveTerminalWorld(MinecraftServer server, VillageMissionSavedData data,
                                     VillageMissionInstance instance, String receipt) {
        if (server == null || data == null || instance == null || !instance.isTerminal()) {
            return false;
        }
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            return false;
        }
        try {
            try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics.beginCritical(
                    "mission.procurement.terminal_world_checkpoint_poll",
                    1L, "minecraft:overworld")) {
            if (!VillageMissionTurnInJournal.synchronize(server, data)) {
                return false;
            }
            long committedSequence = VillageMissionTurnInJournal.committedSequence(
                    server, instance, receipt);
            if (committedSequence <= 0L) {
                // Only a committed settlement triggers a canonical world checkpoint.
                return false;
            }
            VillageMissionSavedData.PendingTurnInCheckpoint pending =
                    data.pendingTurnInCheckpoint(receipt);
            // Start a new pending checkpoint when there is none or the existing
            // one is below the committed journal sequence.
            if (pending == null
                    || pending.requiredCheckpointSequence < committedSequence) {
                // A new pending checkpoint takes the journal's current checkpoint sequence, not
                // committedSequence. For example, with a committed sequence of 7 and a checkpoint
                // sequence of 5, the new pending entry requires 5 and is rejected by the next
                // check.
                pending = data.beginPendingTurnInCheckpoint(
                        receipt, instance,
                        VillageMissionTurnInJournal.checkpointSequence(server, data));
            }
            // The pending checkpoint must belong to this instance and to its current turn-in
            // owner. A null owner fails, and so does a required sequence still below the committed
            // one.
            if (pending == null
                    || !pending.instanceId.equals(instance.instanceId)
                    || instance.getTurnInOwnerId() == null
                    || !pending.ownerId.equals(instance.getTurnInOwnerId())
                    || pending.requiredCheckpointSequence < committedSequence) {
                return false;
            }
            // Once the durable checkpoint matches, no further save is scheduled.
            if (data.durableTurnInCheckpointMatches(pending, instance)) {
                return true;
            }
            // The in-memory checkpoint sequence is raised to the pending requirement before any
            // save is scheduled. If it cannot be raised, nothing is scheduled.
            if (!data.advanceTurnInJournalCheckpointSequence(
                    pending.requiredCheckpointSequence)) {
                return false;
            }
            // Never overlap with an in-flight save of the requested version or newer.
            if (pending.requestedPersistenceVersion >= 0L
                    && data.hasPersistenceInFlightAtLeast(
                    pending.requestedPersistenceVersion)) {
                return false;
            }
            // Reaching here means either no save version was recorded yet (negative) or no save at
            // that version or newer is still running.
            java.io.File worldData = worldDataFile(server);
            long version;
            try (IceeServerDiagnostics.Scope scheduling = IceeServerDiagnostics.begin(
                    "mission.procurement.terminal_world_schedule",
                    1L, overworld)) {
                version = data.scheduleCanonicalPersistence(worldData);
            }
            // A negative version means the canonical save was not scheduled.
            if (version < 0L) {
                return false;
            }
            // Storing the version on the pending checkpoint lets the next poll detect that this
            // save is still in flight and avoid scheduling another.
            data.recordPendingTurnInPersistenceVersion(pending, version);
            if (scope.isMeasuring()) {
                scope.fileSizeBytes(worldData.length());
            }
            // The save is only scheduled; durability is confirmed on a later poll.
            return false;
            }
        } catch (Exception ignored) {
            // Mark the mission data dirty so a later save can retry.
            data.func_76185_a();
            return false;
        }
    }

    /**
     * Appends an ABORTED journal record for attemptId, but only while neither the instance nor the
     * mission data shows that turn-in as committed.
     */
    static boolean saveWorldWithoutSettlement(MinecraftServer server,
                                              VillageMissionSavedData data,
                                              VillageMissionInstance instance,
                                              String attemptId) {
        if (server == null || data == null || instance == null || attemptId == null
                || instance.hasCommittedTurnIn() || data.isTurnInCommitted(attemptId)) {
            return false;
        }
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            return false;
        }
        try {
            try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics.beginCritical(
                    "mission.procurement.journal_abort_force_verify",
                    1L, "minecraft:overworld")) {
                // The commit checks are repeated after synchronizing, so an abort is never
                // appended for a turn-in that reads as committed once the journal is synchronized.
                if (!VillageMissionTurnInJournal.synchronize(server, data)
                        || instance.hasCommittedTurnIn()
                        || data.isTurnInCommitted(attemptId)) {
                    return false;
                }
                boolean persisted = VillageMissionTurnInJournal.append(
                        server, data, instance, attemptId,
                        VillageMissionTurnInJournal.Phase.ABORTED);
                if (scope.isMeasuring()) {
                    scope.fileSizeBytes(VillageMissionTurnInJournal.fileSizeForDiagnostics(server));
                }
                return persisted;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Appends an ACKNOWLEDGED journal record for a terminal instance's receipt. It returns false
     * when the durable checkpoint or player state is not yet in place. For example, with a
     * committed sequence of 7 and a durable checkpoint sequence of 6, nothing is appended.
     */
    static boolean saveTerminalWorldWithoutSettlement(MinecraftServer server,
                                                      VillageMissionSavedData data,
                                                      VillageMissionInstance instance,
                                                      String receipt) {
        if (server == null || data == null || instance == null || receipt == null
                || !instance.isTerminal()) {
            return false;
        }
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            return false;
        }
        try {
            try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics.beginCritical(
                    "mission.procurement.journal_ack_force_verify",
                    1L, "minecraft:overworld")) {
                if (!VillageMissionTurnInJournal.synchronize(server, data)) {
                    return false;
                }
                long committedSequence = VillageMissionTurnInJournal.committedSequence(
                        server, instance, receipt);
                // Acknowledge only once the committed checkpoint and the player
                // state for this receipt are durable.
                if (committedSequence <= 0L
                        || data.durableTurnInJournalCheckpointSequence()
                        < committedSequence
                        || !data.durableTurnInCheckpointMatches(receipt, instance)
                        || !data.isTurnInPlayerStateDurable(receipt, instance)) {
                    return false;
                }
                boolean persisted = VillageMissionTurnInJournal.append(
                        server, data, instance, receipt,
                        VillageMissionTurnInJournal.Phase.ACKNOWLEDGED);
                if (scope.isMeasuring()) {
                    scope.fileSizeBytes(VillageMissionTurnInJournal.fileSizeForDiagnostics(server));
                }
                return persisted;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A null data is ignored; the receipt is passed through unchecked.
     */
    static void completeTerminalWorld(VillageMissionSavedData data, String receipt) {
        if (data != null) {
            data.completePendingTurnInCheckpoint(receipt);
        }
    }

    /**
     * Thin delegates that expose journal queries to the rest of the mission system.
     */
    static boolean synchronizeJournal(MinecraftServer server, VillageMissionSavedData data) {
        return VillageMissionTurnInJournal.synchronize(server, data);
    }

    static boolean hasPotentialJournalRecovery(MinecraftServer server, String attemptId) {
        return VillageMissionTurnInJournal.hasPotentialRecoveryEvidence(server, attemptId);
    }

    static boolean hasCommittedJournalEvidence(MinecraftServer server, String receipt) {
        return VillageMissionTurnInJournal.isCommittedEvidence(server, receipt);
    }

    /**
     * Checks only the marker; the boolean receipt check is turned off by passing null names.
     */
    static MarkerState savePlayerMarker(ServerPlayerEntity player, String markerRoot,
                                        String receipt,
                                        CompoundNBT expectedMarker) {
        return savePlayerMarker(player, markerRoot, receipt, expectedMarker, null, null);
    }

    /**
     * Saves the player, forces the player data file to disk, then reads the file back and compares
     * the stored marker, and optionally a boolean receipt flag, against expectations. The result
     * reflects the bytes on disk, not the live player object.
     */
    static MarkerState savePlayerMarker(ServerPlayerEntity player, String markerRoot,
                                        String receipt,
                                        CompoundNBT expectedMarker,
                                        String booleanReceiptRoot,
                                        String booleanReceiptKey) {
        if (player == null || player.func_184102_h() == null) {
            return MarkerState.UNAVAILABLE;
        }
        // Save the player, force its data file to disk, then verify the stored bytes.
        try {
            try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics.beginCritical(
                    "mission.procurement.player_save",
                    1L, "player_data")) {
                // A failed save is swallowed on purpose: the forced-file check and the disk
                // comparison below decide the outcome.
                ServerTargetedPersistence.savePlayer(player);
            }
        } catch (RuntimeException ignored) {
        }
        MinecraftServer server = player.func_184102_h();
        java.io.File playerData = playerDataFile(server, player.func_110124_au());
        // A file that cannot be forced gives UNAVAILABLE before any existence check, so ABSENT is
        // reported only after a successful force.
        if (!ServerTargetedPersistence.forceFile(playerData)) {
            return MarkerState.UNAVAILABLE;
        }
        // A missing player file is reported as ABSENT, not as a mismatch.
        if (!playerData.isFile()) {
            return MarkerState.ABSENT;
        }
        try {
            try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics.beginCritical(
                    "mission.procurement.player_disk_verify",
                    1L, "player_data")) {
                if (scope.isMeasuring()) {
                    scope.fileSizeBytes(playerData.length());
                }
                // Read and parse errors are caught below and reported as UNAVAILABLE.
                return persistedPlayerMarkerAndBooleanReceiptState(
                        read(playerData), markerRoot, receipt, expectedMarker,
                        booleanReceiptRoot, booleanReceiptKey);
            }
        } catch (Exception ignored) {
            return MarkerState.UNAVAILABLE;
        }
    }

    /**
     * Read-only variant: it neither saves nor forces the file, and it never checks a boolean
     * receipt. Empty root or receipt strings count as unavailable input.
     */
    static MarkerState readPlayerMarker(MinecraftServer server,
                                        java.util.UUID playerId,
                                        String markerRoot,
                                        String receipt,
                                        CompoundNBT expectedMarker) {
        if (server == null || playerId == null
                || markerRoot == null || markerRoot.isEmpty()
                || receipt == null || receipt.isEmpty()) {
            return MarkerState.UNAVAILABLE;
        }
        java.io.File playerData = playerDataFile(server, playerId);
        if (!playerData.isFile()) {
            return MarkerState.ABSENT;
        }
        try {
            try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics.beginCritical(
                    "mission.procurement.player_disk_verify",
                    1L, "player_data")) {
                if (scope.isMeasuring()) {
                    scope.fileSizeBytes(playerData.length());
                }
                return persistedPlayerMarkerState(read(playerData), markerRoot, receipt,
                        expectedMarker);
            }
        } catch (Exception ignored) {
            return MarkerState.UNAVAILABLE;
        }
    }

    /**
     * Compares a read world-data root with the in-memory mission data. The settlement stored under
     * the receipt must equal the in-memory one, be non-empty and carry State equal to
     * requiredState. The instance's TurnIn compound must also match the receipt, objective id and
     * index.
     */
    static boolean persistedSettlementMatches(CompoundNBT root,
                                              VillageMissionSavedData data,
                                              VillageMissionInstance instance,
                                              String receipt,
                                              String requiredState) {
        if (root == null || data == null || instance == null || receipt == null
                || requiredState == null) {
            return false;
        }

        CompoundNBT saved = savedData(root);
        CompoundNBT settlements = saved.func_74775_l("TurnInSettlements");
        // Type id 10 is the NBT compound tag, so a receipt stored as another tag type counts as
        // missing.
        if (!settlements.func_150297_b(receipt, 10)) {
            return false;
        }
        CompoundNBT expected = data.turnInSettlement(receipt);
        CompoundNBT actual = settlements.func_74775_l(receipt);
        // An empty in-memory settlement never matches, even if the stored compound is empty too.
        if (expected.isEmpty() || !expected.equals(actual)
                || !requiredState.equals(actual.func_74779_i("State"))) {
            return false;
        }

        CompoundNBT persistedInstance = findInstance(saved, instance.instanceId);
        if (persistedInstance.isEmpty() || !persistedInstance.func_150297_b("TurnIn", 10)) {
            return false;
        }
        CompoundNBT turnIn = persistedInstance.func_74775_l("TurnIn");
        // The Committed flag must be true exactly when COMMITTED is required. A PREPARED check
        // against a stored Committed=true therefore fails.
        return receipt.equals(turnIn.func_74779_i("Receipt"))
                && instance.getTurnInObjectiveId().equals(turnIn.func_74779_i("ObjectiveId"))
                && instance.getTurnInObjectiveIndex() == turnIn.func_74762_e("ObjectiveIndex")
                && ("COMMITTED".equals(requiredState)
                ? turnIn.func_74767_n("Committed") : !turnIn.func_74767_n("Committed"));
    }

    /**
     * Looks up ForgeData, then the marker root, then the receipt in the player root. Missing
     * intermediate compounds read as empty, so they end in ABSENT rather than an error.
     */
    static MarkerState persistedPlayerMarkerState(CompoundNBT playerRoot,
                                                  String markerRoot,
                                                  String receipt,
                                                  CompoundNBT expectedMarker) {
        if (playerRoot == null || markerRoot == null || markerRoot.isEmpty()
                || receipt == null || receipt.isEmpty()) {
            return MarkerState.UNAVAILABLE;
        }
        CompoundNBT forgeData = playerRoot.func_74775_l("ForgeData");
        CompoundNBT markers = forgeData.func_74775_l(markerRoot);
        if (!markers.func_150297_b(receipt, 10)) {
            return MarkerState.ABSENT;
        }
        // A present marker with no usable expectation cannot be confirmed, so it counts as
        // MISMATCH rather than MATCH.
        if (expectedMarker == null || expectedMarker.isEmpty()) {
            return MarkerState.MISMATCH;
        }
        return expectedMarker.equals(markers.func_74775_l(receipt))
                ? MarkerState.MATCH : MarkerState.MISMATCH;
    }

    /**
     * The boolean receipt is consulted only after a marker MATCH, and only when both its root and
     * key names are non-empty. Otherwise the marker state is returned unchanged.
     */
    static MarkerState persistedPlayerMarkerAndBooleanReceiptState(CompoundNBT playerRoot,
            String markerRoot, String receipt, CompoundNBT expectedMarker,
            String booleanReceiptRoot, String booleanReceiptKey) {
        MarkerState markerState = persistedPlayerMarkerState(
                playerRoot, markerRoot, receipt, expectedMarker);
        if (markerState != MarkerState.MATCH || booleanReceiptRoot == null
                || booleanReceiptRoot.isEmpty() || booleanReceiptKey == null
                || booleanReceiptKey.isEmpty()) {
            return markerState;
        }

        CompoundNBT forgeData = playerRoot.func_74775_l("ForgeData");
        CompoundNBT receipts = forgeData.func_74775_l(booleanReceiptRoot);
        // A missing key reads as false, so an unset receipt turns a MATCH into MISMATCH.
        return receipts.func_74767_n(booleanReceiptKey)
                ? MarkerState.MATCH : MarkerState.MISMATCH;
    }

    /**
     * True when the persisted instance's State string equals the terminal enum constant's name; an
     * instance missing from the list gives false.
     */
    static boolean persistedTerminalInstanceMatches(CompoundNBT root,
                                                    VillageMissionInstance instance) {
        if (root == null || instance == null || !instance.isTerminal()) {
            return false;
        }
        CompoundNBT saved = savedData(root);
        CompoundNBT persisted = findInstance(saved, instance.instanceId);
        return !persisted.isEmpty() && instance.state.name().equals(persisted.func_74779_i("State"));
    }

    /**
     * A null root, a missing key or a negative stored value all yield 0.
     */
    static long persistedCheckpointSequence(CompoundNBT root) {
        return root == null ? 0L
                : Math.max(0L, savedData(root).func_74763_f(
                        "TurnInJournalCheckpointSequence"));
    }

    /**
     * Unwraps the root only when "data" holds a compound; otherwise the root is used as the
     * payload.
     */
    private static CompoundNBT savedData(CompoundNBT root) {
        // Accept both the SavedData file's "data" wrapper and an already-unwrapped payload.
        return root.func_150297_b("data", 10) ? root.func_74775_l("data") : root;
    }

    /**
     * Returns the first Instances entry whose InstanceId UUID equals id. When nothing matches it
     * returns an empty compound instead of null, so callers test isEmpty.
     */
    private static CompoundNBT findInstance(CompoundNBT saved, UUID id) {
        if (saved == null || id == null) {
            return new CompoundNBT();
        }
        ListNBT instances = saved.func_150295_c("Instances", 10);
        for (int i = 0; i < instances.size(); i++) {
            CompoundNBT tag = instances.func_150305_b(i);
            if (tag.func_186855_b("InstanceId") && id.equals(tag.func_186857_a("InstanceId"))) {
                return tag;
            }
        }
        return new CompoundNBT();
    }

    private static java.io.File worldDataFile(MinecraftServer server) {
        return ServerTargetedPersistence.worldDataFile(server,
                "iceeramen_village_missions");
    }

    private static java.io.File playerDataFile(MinecraftServer server,
                                               java.util.UUID playerId) {
        return ServerTargetedPersistence.playerDataFile(server, playerId);
    }

    /**
     * Reads the file as compressed NBT; exceptions propagate to the callers, which report them as
     * UNAVAILABLE.
     */
    private static CompoundNBT read(java.io.File file) throws Exception {
        return CompressedStreamTools.func_244263_a(file);
    }

}
