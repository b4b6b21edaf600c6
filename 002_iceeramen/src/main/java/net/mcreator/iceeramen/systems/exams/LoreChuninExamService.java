/*
 * Runs the server side of the lore Chunin exam screens. Each open method checks the held item (and
 * operator rank for the key and grading tools), stores a per-player Session with a random token,
 * and sends the client a snapshot. handleAction accepts a client action only when its token
 * matches the player's live session and its nonce is exactly one past the last one. It then routes
 * the action to submit, saveKey or navigate. Exam state lives in LoreChuninExamSavedData: persist
 * writes it and reads the file back to verify it, and rollback restores a snapshot when that
 * fails. A turned-in scroll is debited through a marker in the player's data, and reconcilePlayer
 * uses that marker to finish debits left pending.
 */
package net.mcreator.iceeramen.systems.exams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Hand;
import net.minecraft.util.text.StringTextComponent;

/** Server authority for scroll sessions, exactly-once turn-ins, and operator tools. */
public final class LoreChuninExamService {
    /**
     * Permission level a player must hold for the Exam Key and Exam Grading tools, checked in
     * requireOperator.
     */
    public static final int OP_PERMISSION_LEVEL = 2;

    /**
     * Sessions expire after four hours without activity: 4 × 60 × 60 × 1000 = 14,400,000 ms,
     * measured from lastActivityAt, which each accepted action refreshes.
     */
    private static final long SESSION_TTL_MILLIS = 4L * 60L * 60L * 1000L;
    /**
     * Key of the compound in the player's persistent data that holds debit markers, one entry per
     * debit receipt.
     */
    private static final String PLAYER_DEBIT_MARKERS = "IceeramenLoreChuninExamDebits";
    /**
     * NBT type id for compound tags, used to confirm marker entries are compounds before reading
     * them.
     */
    private static final int TAG_COMPOUND = 10;
    /**
     * Holds at most one live session per player UUID, so opening any screen replaces that player's
     * previous session. Every access synchronizes on this map.
     */
    private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();

    private LoreChuninExamService() {
    }

    /**
     * Opens a sheet only when the scroll is in the given hand, an exam is active and the player
     * has not yet submitted to it. The session is bound to that exam's id, so a later submit is
     * checked against that exam.
     */
    public static void openAnswerSheet(ServerPlayerEntity player, Hand hand) {
        if (player == null || hand == null) {
            return;
        }
        ItemStack stack = player.func_184586_b(hand);
        if (!isHeld(stack, LoreChuninExamContent.LORE_CHUNIN_EXAM_SCROLL)) {
            notice(player, "Hold a Lore Chunin Exam Scroll to open an answer sheet.");
            return;
        }

        LoreChuninExamSavedData data = LoreChuninExamSavedData.get(player.func_71121_q());
        LoreChuninExamSavedData.ExamRecord exam = data.activeExam();
        if (exam == null) {
            notice(player, "No lore Chunin exam is currently active.");
            return;
        }
        if (exam.hasSubmission(player.func_110124_au())) {
            notice(player, "You have already turned in this lore Chunin exam.");
            return;
        }

        // The session is stored before the snapshot is sent, so the token the client receives is
        // already registered when it acts.
        Session session = new Session(
                UUID.randomUUID(),
                LoreChuninExamNetwork.ScreenKind.ANSWER_SHEET,
                hand,
                exam.getId(),
                System.currentTimeMillis());
        putSession(player, session);
        CompoundNBT payload = new CompoundNBT();
        payload.func_74778_a("ExamId", exam.getId().toString());
        LoreChuninExamNetwork.sendSnapshot(player, LoreChuninExamNetwork.ScreenKind.ANSWER_SHEET,
                session.token, payload);
    }

    /**
     * The operator check runs first, so non-operators get that notice and never reach the item
     * check.
     */
    public static void openAnswerKey(ServerPlayerEntity player, Hand hand) {
        if (!requireOperator(player)) {
            return;
        }
        ItemStack stack = player.func_184586_b(hand);
        if (!isHeld(stack, LoreChuninExamContent.EXAM_KEY)) {
            notice(player, "Hold an Exam Key to configure the answer key.");
            return;
        }
        LoreChuninExamSavedData data = LoreChuninExamSavedData.get(player.func_71121_q());
        LoreChuninExamSavedData.KeyConfiguration latest = data.latestKey();
        Session session = new Session(
                UUID.randomUUID(),
                LoreChuninExamNetwork.ScreenKind.ANSWER_KEY,
                hand,
                latest == null ? null : latest.getId(),
                System.currentTimeMillis());
        putSession(player, session);
        CompoundNBT payload = new CompoundNBT();
        // When no key has been saved yet, the payload stays empty and the session binds a null id.
        if (latest != null) {
            payload.func_74778_a("ConfigId", latest.getId().toString());
            payload.func_74772_a("Version", latest.getVersion());
            payload.func_74783_a("Answers", latest.getAnswers());
        }
        LoreChuninExamNetwork.sendSnapshot(player, LoreChuninExamNetwork.ScreenKind.ANSWER_KEY,
                session.token, payload);
    }

    /**
     * Grading starts on the newest completed exam, index 0 of the newest-first list; with no
     * completed exams no session is created.
     */
    public static void openGrading(ServerPlayerEntity player, Hand hand) {
        if (!requireOperator(player)) {
            return;
        }
        ItemStack stack = player.func_184586_b(hand);
        if (!isHeld(stack, LoreChuninExamContent.EXAM_GRADING)) {
            notice(player, "Hold an Exam Grading item to review results.");
            return;
        }
        LoreChuninExamSavedData data = LoreChuninExamSavedData.get(player.func_71121_q());
        List<LoreChuninExamSavedData.ExamRecord> completed = data.completedExamsNewestFirst();
        if (completed.isEmpty()) {
            notice(player, "No completed lore Chunin exams are available.");
            return;
        }
        LoreChuninExamSavedData.ExamRecord selected = completed.get(0);
        Session session = new Session(
                UUID.randomUUID(),
                LoreChuninExamNetwork.ScreenKind.GRADING,
                hand,
                selected.getId(),
                System.currentTimeMillis());
        putSession(player, session);
        sendGradingSnapshot(player, session, selected, 0, completed.size());
    }

    /**
     * Each action needs the token from the open method and a nonce exactly one greater than the
     * last accepted one. A new session starts lastNonce at 0, so the first action must send 1 and
     * the next 2. A stale token, an expired session or a repeated nonce is refused with a notice
     * and leaves the session unchanged.
     */
    public static void handleAction(ServerPlayerEntity player, UUID sessionToken, int nonce,
            LoreChuninExamNetwork.Action action, int[] answers) {
        if (player == null || sessionToken == null || action == null) {
            return;
        }
        Session session = session(player, sessionToken);
        if (session == null) {
            notice(player, "That lore exam screen is no longer valid. Reopen the item.");
            return;
        }
        if (nonce != session.lastNonce + 1) {
            notice(player, "That lore exam action was stale or replayed.");
            return;
        }
        // The nonce is recorded before dispatch, so an action that a handler later refuses still
        // uses up its nonce; the client must send the next number, not resend the same one.
        session.lastNonce = nonce;
        session.lastActivityAt = System.currentTimeMillis();
        // Each handler checks the session kind itself, so for example a SUBMIT sent on a grading
        // session is refused there.
        switch (action) {
            case SUBMIT:
                submit(player, session, answers);
                return;
            case SAVE_KEY:
                saveKey(player, session, answers);
                return;
            case OLDER_RESULT:
                navigate(player, session, true);
                return;
            case NEWER_RESULT:
                navigate(player, session, false);
                return;
            default:
                return;
        }
    }

    /**
     * The hand that opened the sheet must still hold a scroll. The answers are then recorded
     * against the exam id bound at open time. A rejected result returns before anything is
     * written.
     */
    private static void submit(ServerPlayerEntity player, Session session, int[] answers) {
        if (session.kind != LoreChuninExamNetwork.ScreenKind.ANSWER_SHEET) {
            notice(player, "This item session cannot submit exam answers.");
            return;
        }
        ItemStack openedScroll = player.func_184586_b(session.hand);
        if (!isHeld(openedScroll, LoreChuninExamContent.LORE_CHUNIN_EXAM_SCROLL)) {
            notice(player, "Keep the Lore Chunin Exam Scroll in the hand that opened it.");
            return;
        }

        LoreChuninExamSavedData data = LoreChuninExamSavedData.get(player.func_71121_q());
        // The checkpoint is taken before data.submit so that rollback can return to the state
        // without this submission.
        CompoundNBT checkpoint = data.snapshot();
        LoreChuninExamSavedData.SubmissionResult result = data.submit(
                session.boundId,
                player.func_110124_au(),
                player.func_146103_bH().getName(),
                System.currentTimeMillis(),
                answers);
        if (result != LoreChuninExamSavedData.SubmissionResult.ACCEPTED) {
            notice(player, submissionFailure(result));
            return;
        }
        // If the world data cannot be written and verified, the submission is undone and the
        // scroll stays in the hand. The session is dropped either way, so the player must reopen
        // the sheet.
        if (!persist(player.func_184102_h(), data)) {
            boolean restored = rollback(player.func_184102_h(), data, checkpoint);
            removeSession(player);
            notice(player, "Your submission could not be saved, so the scroll was retained."
                    + (restored ? " Reopen it to try again." : " The server could not verify the rollback; contact an operator."));
            return;
        }

        // Reading the stored submission back yields its debit receipt, which ties the scroll
        // removal to this turn-in.
        LoreChuninExamSavedData.ExamRecord acceptedExam = data.exam(session.boundId);
        LoreChuninExamSavedData.Submission accepted = submissionFor(acceptedExam, player.func_110124_au());
        if (accepted == null) {
            removeSession(player);
            notice(player, "Your submission was saved, but its scroll receipt could not be opened. Contact an operator.");
            return;
        }

        // The order matters. The scroll leaves the hand and a marker goes into the player data,
        // and the player file is saved and verified. Only then is the debit marked durable in the
        // saved data and persisted, and only after both writes succeed is the marker removed. If
        // any step fails, the marker or the pending debit remains for reconcilePlayer.
        ItemStack scroll = player.func_184586_b(session.hand);
        scroll.func_190918_g(1);
        player.field_71071_by.func_70296_d();
        putDebitMarker(player, acceptedExam.getId(), accepted.getScrollDebitReceipt());
        boolean playerDebitDurable = saveAndVerifyPlayerDebit(player, acceptedExam.getId(),
                accepted.getScrollDebitReceipt());
        // Stays false when the player-file check fails, so the saved-data debit is not marked and
        // stays pending.
        boolean finalReceiptDurable = false;
        if (playerDebitDurable
                && data.markScrollDebitDurable(acceptedExam.getId(), player.func_110124_au(), accepted.getScrollDebitReceipt())) {
            finalReceiptDurable = persist(player.func_184102_h(), data);
            if (finalReceiptDurable) {
                removeDebitMarker(player, accepted.getScrollDebitReceipt());
            }
        }
        removeSession(player);
        // The turn-in is reported as successful even when the receipt is not yet durable, because
        // the submission itself was already persisted.
        notice(player, "Lore Chunin exam turned in successfully."
                + (playerDebitDurable && finalReceiptDurable
                ? ""
                : " Its durable scroll receipt will reconcile automatically."));
    }

    /**
     * Returns silently on a wrong session kind; a non-operator still receives requireOperator's
     * notice. The answers must pass isValidAnswers before any change is made. The session is
     * removed whether or not the save persists, so each Exam Key screen saves at most once.
     */
    private static void saveKey(ServerPlayerEntity player, Session session, int[] answers) {
        if (session.kind != LoreChuninExamNetwork.ScreenKind.ANSWER_KEY || !requireOperator(player)) {
            return;
        }
        if (!isHeld(player.func_184586_b(session.hand), LoreChuninExamContent.EXAM_KEY)) {
            notice(player, "Keep the Exam Key in the hand that opened it.");
            return;
        }
        if (!LoreChuninExamSavedData.isValidAnswers(answers)) {
            notice(player, "Select one answer for all ten questions before saving.");
            return;
        }
        LoreChuninExamSavedData data = LoreChuninExamSavedData.get(player.func_71121_q());
        CompoundNBT checkpoint = data.snapshot();
        LoreChuninExamSavedData.KeyConfiguration configuration = data.saveKey(player.func_110124_au(),
                player.func_146103_bH().getName(), System.currentTimeMillis(), answers);
        // On a write failure the checkpoint is restored and persisted again; restored reports
        // whether that second write verified.
        boolean durable = persist(player.func_184102_h(), data);
        boolean restored = true;
        if (!durable) {
            restored = rollback(player.func_184102_h(), data, checkpoint);
        }
        removeSession(player);
        if (!durable) {
            notice(player, "The Exam Key could not be saved; the previous configuration remains."
                    + (restored ? "" : " The server could not verify the rollback."));
            return;
        }
        notice(player, "Saved lore Chunin Exam Key v" + configuration.getVersion() + " ("
                + configuration.getId() + ").");
    }

    /**
     * Re-reads the completed list on each call and locates the session's bound exam in it, then
     * moves one step and clamps at both ends. With 3 exams at index 2, older gives min(2, 3) = 2
     * and stays on the oldest. Newer from index 0 gives max(0, -1) = 0.
     */
    private static void navigate(ServerPlayerEntity player, Session session, boolean older) {
        if (session.kind != LoreChuninExamNetwork.ScreenKind.GRADING || !requireOperator(player)) {
            return;
        }
        if (!isHeld(player.func_184586_b(session.hand), LoreChuninExamContent.EXAM_GRADING)) {
            notice(player, "Keep the Exam Grading item in the hand that opened it.");
            return;
        }
        LoreChuninExamSavedData data = LoreChuninExamSavedData.get(player.func_71121_q());
        List<LoreChuninExamSavedData.ExamRecord> completed = data.completedExamsNewestFirst();
        int current = indexOf(completed, session.boundId);
        // If the bound exam has left the completed list, the session is dropped rather than
        // jumping to some other exam.
        if (current < 0) {
            removeSession(player);
            notice(player, "Those grading results are no longer available.");
            return;
        }
        int selectedIndex = older
                ? Math.min(completed.size() - 1, current + 1)
                : Math.max(0, current - 1);
        LoreChuninExamSavedData.ExamRecord selected = completed.get(selectedIndex);
        // Rebinding makes the next navigation step start from the exam now shown.
        session.boundId = selected.getId();
        sendGradingSnapshot(player, session, selected, selectedIndex, completed.size());
    }

    /**
     * Sends the exam's times and submission count, its position among all completed exams, and one
     * row with name and score for each passing submission.
     */
    private static void sendGradingSnapshot(ServerPlayerEntity player, Session session,
            LoreChuninExamSavedData.ExamRecord exam, int index, int total) {
        CompoundNBT payload = new CompoundNBT();
        payload.func_74778_a("ExamId", exam.getId().toString());
        payload.func_74772_a("StartedAt", exam.getStartedAt());
        payload.func_74772_a("EndedAt", exam.getEndedAt());
        payload.func_74768_a("SubmissionCount", exam.getSubmissionCount());
        payload.func_74768_a("Index", index);
        payload.func_74768_a("Total", total);
        ListNBT passers = new ListNBT();
        for (LoreChuninExamSavedData.Submission submission : exam.getPassingSubmissions()) {
            CompoundNBT row = new CompoundNBT();
            row.func_74778_a("PlayerName", submission.getPlayerName());
            row.func_74768_a("Score", submission.getScore());
            passers.add(row);
        }
        payload.func_218657_a("Passers", passers);
        LoreChuninExamNetwork.sendSnapshot(player, LoreChuninExamNetwork.ScreenKind.GRADING,
                session.token, payload);
    }

    /**
     * Drops every answer-sheet session and keeps key and grading sessions. Tokens of open sheets
     * then fail in handleAction, so none of them can submit.
     */
    public static void invalidateAnswerSheets() {
        synchronized (SESSIONS) {
            Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getValue().kind == LoreChuninExamNetwork.ScreenKind.ANSWER_SHEET) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A null id is ignored.
     */
    public static void clearPlayer(UUID playerId) {
        if (playerId == null) {
            return;
        }
        synchronized (SESSIONS) {
            SESSIONS.remove(playerId);
        }
    }

    /**
     * Every open screen must be reopened before any further action is accepted.
     */
    public static void clearAllSessions() {
        synchronized (SESSIONS) {
            SESSIONS.clear();
        }
    }

    /**
     * Finishes the scroll debits that the saved data still lists as pending for this player. A
     * pending debit with no marker in the player data gets one scroll taken from the inventory and
     * a new verified marker. Each debit with a verified marker is marked durable, then the saved
     * data is persisted once, and only after that are those markers removed.
     */
    public static void reconcilePlayer(ServerPlayerEntity player) {
        if (player == null || player.func_184102_h() == null) {
            return;
        }
        LoreChuninExamSavedData data = LoreChuninExamSavedData.get(player.func_71121_q());
        List<LoreChuninExamSavedData.PendingScrollDebit> pending = data.pendingScrollDebits(player.func_110124_au());
        List<LoreChuninExamSavedData.PendingScrollDebit> finalized = new ArrayList<>();
        for (LoreChuninExamSavedData.PendingScrollDebit debit : pending) {
            boolean markerPresent = hasDebitMarker(player.getPersistentData(), debit.getExamId(),
                    debit.getDebitReceipt());
            // A missing marker means the scroll was never durably debited, so one is taken now. If
            // the player carries none, the debit stays pending for a later call.
            if (!markerPresent) {
                if (!consumeOneExamScroll(player)) {
                    notice(player, "A prior lore exam scroll debit is pending. Contact an operator if no exam scroll is available.");
                    continue;
                }
                putDebitMarker(player, debit.getExamId(), debit.getDebitReceipt());
                markerPresent = saveAndVerifyPlayerDebit(player, debit.getExamId(), debit.getDebitReceipt());
            }
            if (markerPresent && data.markScrollDebitDurable(debit.getExamId(), player.func_110124_au(), debit.getDebitReceipt())) {
                finalized.add(debit);
            }
        }
        // No debit was finished, so nothing is written.
        if (finalized.isEmpty()) {
            return;
        }
        if (persist(player.func_184102_h(), data)) {
            for (LoreChuninExamSavedData.PendingScrollDebit debit : finalized) {
                removeDebitMarker(player, debit.getDebitReceipt());
            }
        }
        // If the save fails the markers stay, so a later reconcile can finish the debits.
    }

    /**
     * Saves, forces the file to disk and reads it back. It succeeds only if the stored
     * SchemaVersion is 1 and the stored StateReceipt equals the in-memory receipt. Any failure
     * returns false and marks the data dirty; a null server or data returns false without marking
     * it.
     */
    public static boolean persist(MinecraftServer server, LoreChuninExamSavedData data) {
        if (server == null || data == null) {
            return false;
        }
        // The receipt is read before saving so the read-back is compared with the state meant to
        // be written.
        UUID expectedReceipt = data.getStateReceipt();
        File file = ServerTargetedPersistence.worldDataFile(server, "iceeramen_lore_chunin_exams");
        try {
            ServerTargetedPersistence.saveWorldData(server, data);
            if (!ServerTargetedPersistence.forceFile(file)) {
                // Keep the in-memory dirty flag set so a later write may retry.
                data.func_76185_a();
                return false;
            }
            // Read the file back to verify the written state.
            CompoundNBT root = CompressedStreamTools.func_244263_a(file);
            // The state is read from the "data" compound of the file's root.
            CompoundNBT stored = root.func_74775_l("data");
            boolean matches = stored.func_74762_e("SchemaVersion") == 1
                    && stored.func_186855_b("StateReceipt")
                    && expectedReceipt.equals(stored.func_186857_a("StateReceipt"));
            if (!matches) {
                // Leave the data dirty so a later save writes it again.
                data.func_76185_a();
            }
            return matches;
        } catch (IOException | RuntimeException exception) {
            // Keep the data dirty so a later save tries again.
            data.func_76185_a();
            return false;
        }
    }

    /**
     * Restores the checkpoint in memory and returns whether that state was then persisted and
     * verified. On false the restored state is held in memory but not confirmed on disk.
     */
    public static boolean rollback(MinecraftServer server, LoreChuninExamSavedData data, CompoundNBT checkpoint) {
        if (server == null || data == null || checkpoint == null) {
            return false;
        }
        data.restoreSnapshot(checkpoint);
        return persist(server, data);
    }

    /**
     * Saves and forces the player file, then reads it back and looks for the marker under
     * "ForgeData" with the same exam id and receipt. A failed force or any exception counts as not
     * durable.
     */
    private static boolean saveAndVerifyPlayerDebit(ServerPlayerEntity player, UUID examId, UUID debitReceipt) {
        try {
            ServerTargetedPersistence.savePlayer(player);
            File file = ServerTargetedPersistence.playerDataFile(player.func_184102_h(), player.func_110124_au());
            if (!ServerTargetedPersistence.forceFile(file)) {
                return false;
            }
            CompoundNBT root = CompressedStreamTools.func_244263_a(file);
            return hasDebitMarker(root.func_74775_l("ForgeData"), examId, debitReceipt);
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Markers are keyed by the receipt string, so writing the same receipt again replaces its
     * entry instead of adding another.
     */
    private static void putDebitMarker(ServerPlayerEntity player, UUID examId, UUID debitReceipt) {
        CompoundNBT forgeData = player.getPersistentData();
        CompoundNBT markers = forgeData.func_74775_l(PLAYER_DEBIT_MARKERS);
        CompoundNBT marker = new CompoundNBT();
        marker.func_186854_a("ExamId", examId);
        marker.func_186854_a("Receipt", debitReceipt);
        markers.func_218657_a(debitReceipt.toString(), marker);
        forgeData.func_218657_a(PLAYER_DEBIT_MARKERS, markers);
    }

    /**
     * A null player or receipt is ignored.
     */
    private static void removeDebitMarker(ServerPlayerEntity player, UUID debitReceipt) {
        if (player == null || debitReceipt == null) {
            return;
        }
        CompoundNBT forgeData = player.getPersistentData();
        CompoundNBT markers = forgeData.func_74775_l(PLAYER_DEBIT_MARKERS);
        markers.func_82580_o(debitReceipt.toString());
        forgeData.func_218657_a(PLAYER_DEBIT_MARKERS, markers);
    }

    /**
     * A marker counts only if both the markers entry and the receipt entry are compounds and both
     * stored UUIDs match. The same receipt stored with a different exam id does not match.
     */
    private static boolean hasDebitMarker(CompoundNBT forgeData, UUID examId, UUID debitReceipt) {
        if (forgeData == null || examId == null || debitReceipt == null
                || !forgeData.func_150297_b(PLAYER_DEBIT_MARKERS, TAG_COMPOUND)) {
            return false;
        }
        CompoundNBT markers = forgeData.func_74775_l(PLAYER_DEBIT_MARKERS);
        String key = debitReceipt.toString();
        if (!markers.func_150297_b(key, TAG_COMPOUND)) {
            return false;
        }
        CompoundNBT marker = markers.func_74775_l(key);
        return marker.func_186855_b("ExamId") && examId.equals(marker.func_186857_a("ExamId"))
                && marker.func_186855_b("Receipt") && debitReceipt.equals(marker.func_186857_a("Receipt"));
    }

    /**
     * Scans the slots from 0 and takes one scroll from the first stack holding an exam scroll;
     * returns false if no slot has one.
     */
    private static boolean consumeOneExamScroll(ServerPlayerEntity player) {
        for (int slot = 0; slot < player.field_71071_by.func_70302_i_(); slot++) {
            ItemStack stack = player.field_71071_by.func_70301_a(slot);
            if (isHeld(stack, LoreChuninExamContent.LORE_CHUNIN_EXAM_SCROLL)) {
                stack.func_190918_g(1);
                player.field_71071_by.func_70296_d();
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search by player id. A null exam, a null id or no match gives null, which submit
     * reports as an unreadable receipt.
     */
    private static LoreChuninExamSavedData.Submission submissionFor(LoreChuninExamSavedData.ExamRecord exam,
            UUID playerId) {
        if (exam == null || playerId == null) {
            return null;
        }
        for (LoreChuninExamSavedData.Submission submission : exam.getSubmissions()) {
            if (playerId.equals(submission.getPlayerId())) {
                return submission;
            }
        }
        return null;
    }

    /**
     * A null player fails silently; a player below the level gets a notice.
     */
    private static boolean requireOperator(ServerPlayerEntity player) {
        if (player != null && player.func_211513_k(OP_PERMISSION_LEVEL)) {
            return true;
        }
        if (player != null) {
            notice(player, "Only server operators may use this lore exam item.");
        }
        return false;
    }

    /**
     * Returns the session only if the token matches the player's current one and it was active
     * within the TTL; an expired session is removed here. Example: lastActivityAt 0 and now
     * 14,400,001 is 1 ms past the limit, so the session is dropped.
     */
    private static Session session(ServerPlayerEntity player, UUID token) {
        long now = System.currentTimeMillis();
        synchronized (SESSIONS) {
            Session session = SESSIONS.get(player.func_110124_au());
            // A token from an older screen fails once a newer open has replaced the session.
            if (session == null || !session.token.equals(token)) {
                return null;
            }
            if (now - session.lastActivityAt > SESSION_TTL_MILLIS) {
                SESSIONS.remove(player.func_110124_au());
                return null;
            }
            return session;
        }
    }

    private static void putSession(ServerPlayerEntity player, Session session) {
        synchronized (SESSIONS) {
            SESSIONS.put(player.func_110124_au(), session);
        }
    }

    private static void removeSession(ServerPlayerEntity player) {
        clearPlayer(player.func_110124_au());
    }

    /**
     * Returns -1 for a null id or an id not in the list; navigate treats that as the results being
     * gone.
     */
    private static int indexOf(List<LoreChuninExamSavedData.ExamRecord> exams, UUID id) {
        if (id == null) {
            return -1;
        }
        for (int index = 0; index < exams.size(); index++) {
            if (id.equals(exams.get(index).getId())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Null or empty stacks and a null expected item never match; the item is compared by identity.
     */
    private static boolean isHeld(ItemStack stack, Item expected) {
        return expected != null && stack != null && !stack.func_190926_b() && stack.func_77973_b() == expected;
    }

    /**
     * Any result not listed gets the generic rejection message.
     */
    private static String submissionFailure(LoreChuninExamSavedData.SubmissionResult result) {
        switch (result) {
            case NO_ACTIVE_EXAM:
                return "This lore Chunin exam has ended.";
            case WRONG_EXAM:
                return "That answer sheet belongs to a different lore Chunin exam.";
            case ALREADY_SUBMITTED:
                return "You have already turned in this lore Chunin exam.";
            case INVALID_ANSWERS:
                return "All ten answers must be A, B, C, or D.";
            case INVALID_PLAYER:
                return "Your player identity could not be validated.";
            default:
                return "The lore Chunin exam submission was rejected.";
        }
    }

    private static void notice(ServerPlayerEntity player, String message) {
        player.func_146105_b(new StringTextComponent(message), false);
    }

    /**
     * Per-player screen state. Token, kind and hand are fixed when the screen opens. boundId may
     * change while navigating grading results. lastNonce starts at 0 and lastActivityAt at the
     * open time.
     */
    private static final class Session {
        private final UUID token;
        private final LoreChuninExamNetwork.ScreenKind kind;
        private final Hand hand;
        /**
         * Id of the exam or key configuration the screen acts on; null for an answer key when no
         * key exists yet.
         */
        private UUID boundId;
        private int lastNonce;
        private long lastActivityAt;

        private Session(UUID token, LoreChuninExamNetwork.ScreenKind kind, Hand hand,
                UUID boundId, long createdAt) {
            this.token = token;
            this.kind = kind;
            this.hand = hand;
            this.boundId = boundId;
            this.lastActivityAt = createdAt;
        }
    }
}
