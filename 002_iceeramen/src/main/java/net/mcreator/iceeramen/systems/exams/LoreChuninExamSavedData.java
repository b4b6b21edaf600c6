/*
 * Keeps the server's lore Chunin exam state in world saved data: a growing list of versioned
 * answer keys, the exam records built from them, each player's submission and the final grades.
 * Operators call saveKey first; startExam then copies the newest key into a new open exam, submit
 * adds one ungraded submission per player, and endActiveExam grades every submission and clears
 * the active exam. Each change replaces the state receipt with a fresh random UUID and marks the
 * data dirty. Loading checks each stored record and skips malformed ones instead of failing the
 * whole file. The outer class's instance methods that read or change state are synchronized on
 * this object.
 */
package net.mcreator.iceeramen.systems.exams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Server-owned saved data for the lore Chunin exam answer keys, the in-progress
 * exam, submissions, and completed grades.
 */
public final class LoreChuninExamSavedData extends WorldSavedData {
    /**
     * Key under which get stores and looks up this data.
     */
    public static final String DATA_NAME = "iceeramen_lore_chunin_exams";
    /**
     * Loading discards any stored tag whose SchemaVersion differs from this value, which leaves
     * the state empty.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Every answer array must have exactly this length, or isValidAnswers rejects it.
     */
    public static final int QUESTION_COUNT = 10;
    /**
     * A submission passes when at least this many answers match the key: 8 of 10 passes, 7 of 10
     * fails.
     */
    public static final int PASSING_SCORE = 8;

    /**
     * NBT type ids for the type-checked presence lookups, so a value stored under the wrong type
     * counts as missing.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_INT_ARRAY = 11;
    /**
     * cleanName cuts names longer than this.
     */
    private static final int MAX_NAME_LENGTH = 64;

    /**
     * Outcome of submit, checked in this order: answers, open exam, exam id, player, repeat
     * submission. Only ACCEPTED changes state.
     */
    public enum SubmissionResult {
        ACCEPTED,
        NO_ACTIVE_EXAM,
        WRONG_EXAM,
        INVALID_PLAYER,
        INVALID_ANSWERS,
        ALREADY_SUBMITTED
    }

    /**
     * Immutable answer key saved by an operator. Versions come from a counter that goes up on each
     * save, and latestKey picks the highest.
     */
    public static final class KeyConfiguration {
        private final UUID id;
        private final long version;
        private final UUID savedById;
        private final String savedByName;
        private final long savedAt;
        private final int[] answers;

        /**
         * Null ids and non-positive versions throw. The name is trimmed and capped, a negative
         * time becomes zero, and the answers are checked and copied, so later edits to the
         * caller's array don't reach this key.
         */
        private KeyConfiguration(UUID id, long version, UUID savedById, String savedByName, long savedAt,
                                 int[] answers) {
            requireIdentity(id, "Answer-key configuration");
            requireIdentity(savedById, "Answer-key operator");
            if (version <= 0L)
                throw new IllegalArgumentException("Answer-key version must be positive.");
            this.id = id;
            this.version = version;
            this.savedById = savedById;
            this.savedByName = cleanName(savedByName);
            this.savedAt = Math.max(0L, savedAt);
            this.answers = requireAnswers(answers);
        }

        public UUID getId() { return id; }

        public long getVersion() { return version; }

        public UUID getSavedById() { return savedById; }

        public String getSavedByName() { return savedByName; }

        public long getSavedAt() { return savedAt; }

        /**
         * Returns a copy so callers cannot alter the stored key.
         */
        public int[] getAnswers() { return answers.clone(); }

        /**
         * Writes each field under the same key that fromNbt reads.
         */
        private CompoundNBT toNbt() {
            CompoundNBT nbt = new CompoundNBT();
            nbt.func_186854_a("Id", id);
            nbt.func_74772_a("Version", version);
            nbt.func_186854_a("SavedBy", savedById);
            nbt.func_74778_a("SavedByName", savedByName);
            nbt.func_74772_a("SavedAt", savedAt);
            nbt.func_74783_a("Answers", answers);
            return nbt;
        }

        /**
         * Each field must be present with the right type and range. Any failure throws
         * IllegalArgumentException, which the loader catches to skip only this key.
         */
        private static KeyConfiguration fromNbt(CompoundNBT nbt) {
            return new KeyConfiguration(
                    requireUuid(nbt, "Id"),
                    requirePositiveLong(nbt, "Version"),
                    requireUuid(nbt, "SavedBy"),
                    requireName(nbt, "SavedByName"),
                    requireNonNegativeLong(nbt, "SavedAt"),
                    requireStoredAnswers(nbt, "Answers"));
        }
    }

    /**
     * One player's answers for one exam. Score stays -1 and passed stays false until
     * ExamRecord.complete fills both. The debit receipt is a random UUID paired with a flag that
     * markScrollDebitDurable sets once.
     */
    public static final class Submission {
        private final UUID playerId;
        private final String playerName;
        private final long submittedAt;
        private final int[] answers;
        private final UUID scrollDebitReceipt;
        private boolean scrollDebitDurable;
        private int score;
        private boolean passed;

        /**
         * Score and passed are taken as given: new submissions pass -1 and false, and loaded ones
         * are checked in fromNbt before they get here.
         */
        private Submission(UUID playerId, String playerName, long submittedAt, int[] answers, UUID scrollDebitReceipt,
                           boolean scrollDebitDurable, int score, boolean passed) {
            requireIdentity(playerId, "Exam player");
            this.playerId = playerId;
            this.playerName = cleanName(playerName);
            this.submittedAt = Math.max(0L, submittedAt);
            this.answers = requireAnswers(answers);
            requireIdentity(scrollDebitReceipt, "Scroll-debit receipt");
            this.scrollDebitReceipt = scrollDebitReceipt;
            this.scrollDebitDurable = scrollDebitDurable;
            this.score = score;
            this.passed = passed;
        }

        public UUID getPlayerId() { return playerId; }

        public String getPlayerName() { return playerName; }

        public long getSubmittedAt() { return submittedAt; }

        public int[] getAnswers() { return answers.clone(); }

        public UUID getScrollDebitReceipt() { return scrollDebitReceipt; }

        public boolean isScrollDebitDurable() { return scrollDebitDurable; }

        public int getScore() { return score; }

        public boolean isPassed() { return passed; }

        private CompoundNBT toNbt() {
            CompoundNBT nbt = new CompoundNBT();
            nbt.func_186854_a("Player", playerId);
            nbt.func_74778_a("PlayerName", playerName);
            nbt.func_74772_a("SubmittedAt", submittedAt);
            nbt.func_74783_a("Answers", answers);
            nbt.func_186854_a("ScrollDebitReceipt", scrollDebitReceipt);
            nbt.func_74757_a("ScrollDebitDurable", scrollDebitDurable);
            nbt.func_74768_a("Score", score);
            nbt.func_74757_a("Passed", passed);
            return nbt;
        }

        /**
         * completed sets which grade shape is allowed. A completed exam needs a score from 0 to
         * 10, and an open exam needs score -1 and passed false. A missing Score reads as -1 and a
         * missing Passed as false, so an open exam's submission may omit both.
         */
        private static Submission fromNbt(CompoundNBT nbt, boolean completed) {
            int score = nbt.func_150297_b("Score", TAG_INT) ? nbt.func_74762_e("Score") : -1;
            boolean passed = nbt.func_150297_b("Passed", TAG_BYTE) && nbt.func_74767_n("Passed");
            // Unlike the grade, the durable flag must be present, or the submission is rejected.
            if (!nbt.func_150297_b("ScrollDebitDurable", TAG_BYTE)) {
                throw new IllegalArgumentException("Submission scroll-debit state is missing.");
            }
            // && binds tighter than ||, so this reads as (completed and score out of range) or
            // (open and already graded). For example, an open exam with a stored Score of 7
            // throws.
            if (completed && (score < 0 || score > QUESTION_COUNT) || !completed && (score != -1 || passed)) {
                throw new IllegalArgumentException("Submission grade state is invalid for its exam.");
            }
            return new Submission(
                    requireUuid(nbt, "Player"),
                    requireName(nbt, "PlayerName"),
                    requireNonNegativeLong(nbt, "SubmittedAt"),
                    requireStoredAnswers(nbt, "Answers"),
                    requireUuid(nbt, "ScrollDebitReceipt"),
                    nbt.func_74767_n("ScrollDebitDurable"),
                    score,
                    passed);
        }
    }

    /**
     * Exam run against a copy of one answer key, with submissions keyed by player. endedAt of -1
     * means the exam is still open, and complete sets it once.
     */
    public static final class ExamRecord {
        private final UUID id;
        private final long sequence;
        private final UUID keyConfigurationId;
        private final int[] answerKey;
        private final UUID startedById;
        private final String startedByName;
        private final long startedAt;
        /**
         * Insertion order keeps submissions in submit order, and both getSubmissions and saving
         * follow that order.
         */
        private final Map<UUID, Submission> submissions = new LinkedHashMap<UUID, Submission>();
        @Nullable
        private UUID endedById;
        private String endedByName = "";
        /**
         * -1 marks an open exam; isCompleted tests endedAt >= 0.
         */
        private long endedAt = -1L;
        /**
         * Set only by requestAutomation on a completed exam, and dropped on load for an open exam.
         */
        private boolean automationRequested;

        /**
         * The key array is copied, so later key saves don't change an exam that has already
         * started.
         */
        private ExamRecord(UUID id, long sequence, UUID keyConfigurationId, int[] answerKey, UUID startedById,
                           String startedByName, long startedAt) {
            requireIdentity(id, "Exam");
            requireIdentity(keyConfigurationId, "Exam answer-key configuration");
            requireIdentity(startedById, "Exam starter");
            if (sequence <= 0L)
                throw new IllegalArgumentException("Exam sequence must be positive.");
            this.id = id;
            this.sequence = sequence;
            this.keyConfigurationId = keyConfigurationId;
            this.answerKey = requireAnswers(answerKey);
            this.startedById = startedById;
            this.startedByName = cleanName(startedByName);
            this.startedAt = Math.max(0L, startedAt);
        }

        public UUID getId() { return id; }

        public long getSequence() { return sequence; }

        public UUID getKeyConfigurationId() { return keyConfigurationId; }

        public int[] getAnswerKey() { return answerKey.clone(); }

        public UUID getStartedById() { return startedById; }

        public String getStartedByName() { return startedByName; }

        public long getStartedAt() { return startedAt; }

        @Nullable
        public UUID getEndedById() { return endedById; }

        public String getEndedByName() { return endedByName; }

        public long getEndedAt() { return endedAt; }

        public boolean isCompleted() { return endedAt >= 0L; }

        public boolean isAutomationRequested() { return automationRequested; }

        public int getSubmissionCount() { return submissions.size(); }

        /**
         * Returns a read-only snapshot, so later submissions won't appear in it.
         */
        public List<Submission> getSubmissions() {
            return Collections.unmodifiableList(new ArrayList<Submission>(submissions.values()));
        }

        /**
         * Empty while the exam is open, because scores are only set at completion. Sorted by score
         * from high to low, then by name ignoring case: 10 Bo, 9 al, 9 Cy.
         */
        public List<Submission> getPassingSubmissions() {
            ArrayList<Submission> results = new ArrayList<Submission>();
            if (!isCompleted()) return results;
            for (Submission submission : submissions.values()) {
                if (submission.passed) results.add(submission);
            }
            Collections.sort(results, new Comparator<Submission>() {
                @Override
                public int compare(Submission left, Submission right) {
                    int score = Integer.compare(right.score, left.score);
                    return score != 0 ? score : left.playerName.compareToIgnoreCase(right.playerName);
                }
            });
            return Collections.unmodifiableList(results);
        }

        public boolean hasSubmission(UUID playerId) {
            return playerId != null && submissions.containsKey(playerId);
        }

        /**
         * Grades every submission against this exam's own key copy. The end time never comes
         * before the start: if the exam started at 500 and the end is asked for at 300, endedAt
         * becomes 500. A second call throws.
         */
        private void complete(UUID operatorId, String operatorName, long time) {
            if (isCompleted())
                throw new IllegalStateException("Lore Chunin exam is already complete.");
            endedById = operatorId;
            endedByName = cleanName(operatorName);
            endedAt = Math.max(startedAt, time);
            for (Submission submission : submissions.values()) {
                submission.score = gradeAnswers(answerKey, submission.answers);
                submission.passed = submission.score >= PASSING_SCORE;
            }
        }

        /**
         * End fields are written only for a completed exam, which matches fromNbt reading them
         * only in that case.
         */
        private CompoundNBT toNbt() {
            CompoundNBT nbt = new CompoundNBT();
            nbt.func_186854_a("Id", id);
            nbt.func_74772_a("Sequence", sequence);
            nbt.func_186854_a("KeyConfiguration", keyConfigurationId);
            nbt.func_74783_a("AnswerKey", answerKey);
            nbt.func_186854_a("StartedBy", startedById);
            nbt.func_74778_a("StartedByName", startedByName);
            nbt.func_74772_a("StartedAt", startedAt);
            nbt.func_74757_a("Completed", isCompleted());
            nbt.func_74757_a("AutomationRequested", automationRequested);
            if (isCompleted()) {
                nbt.func_186854_a("EndedBy", endedById);
                nbt.func_74778_a("EndedByName", endedByName);
                nbt.func_74772_a("EndedAt", endedAt);
            }
            ListNBT submittedAnswers = new ListNBT();
            for (Submission submission : submissions.values()) submittedAnswers.add(submission.toNbt());
            nbt.func_218657_a("Submissions", submittedAnswers);
            return nbt;
        }

        /**
         * The constructor checks the core fields first. Any IllegalArgumentException here or in a
         * submission rejects the whole exam record.
         */
        private static ExamRecord fromNbt(CompoundNBT nbt) {
            ExamRecord record = new ExamRecord(
                    requireUuid(nbt, "Id"),
                    requirePositiveLong(nbt, "Sequence"),
                    requireUuid(nbt, "KeyConfiguration"),
                    requireStoredAnswers(nbt, "AnswerKey"),
                    requireUuid(nbt, "StartedBy"),
                    requireName(nbt, "StartedByName"),
                    requireNonNegativeLong(nbt, "StartedAt"));
            // A missing Completed flag means the exam is open.
            boolean completed = nbt.func_150297_b("Completed", TAG_BYTE) && nbt.func_74767_n("Completed");
            // The automation flag is kept only for a completed exam.
            record.automationRequested = completed && nbt.func_74767_n("AutomationRequested");
            if (completed) {
                record.endedById = requireUuid(nbt, "EndedBy");
                record.endedByName = requireName(nbt, "EndedByName");
                record.endedAt = requireNonNegativeLong(nbt, "EndedAt");
                // Stored times are not clamped the way complete clamps them, so an end before the
                // start counts as corrupt.
                if (record.endedAt < record.startedAt)
                    throw new IllegalArgumentException("Exam end time predates its start time.");
            }
            if (nbt.func_150297_b("Submissions", TAG_LIST)) {
                ListNBT submittedAnswers = nbt.func_150295_c("Submissions", TAG_COMPOUND);
                for (int index = 0; index < submittedAnswers.size(); index++) {
                    Submission submission = Submission.fromNbt(submittedAnswers.func_150305_b(index), completed);
                    // put returns the player's earlier entry, so a second submission from the same
                    // player rejects the exam.
                    if (record.submissions.put(submission.playerId, submission) != null)
                        throw new IllegalArgumentException("Exam contains duplicate player submissions.");
                    if (completed) {
                        // Grades are worked out again from the stored key and answers. If the
                        // stored score or pass flag disagrees, the exam is rejected: for example,
                        // answers matching 8 keys but a stored Score of 7.
                        int expectedScore = gradeAnswers(record.answerKey, submission.answers);
                        if (submission.score != expectedScore
                                || submission.passed != expectedScore >= PASSING_SCORE) {
                            throw new IllegalArgumentException(
                                    "Stored exam grade does not match its answer key.");
                        }
                    }
                }
            }
            return record;
        }
    }

    /**
     * Exam id and receipt for a submission whose scroll debit is not yet marked durable.
     */
    public static final class PendingScrollDebit {
        private final UUID examId;
        private final UUID debitReceipt;

        private PendingScrollDebit(UUID examId, UUID debitReceipt) {
            this.examId = examId;
            this.debitReceipt = debitReceipt;
        }

        public UUID getExamId() { return examId; }

        public UUID getDebitReceipt() { return debitReceipt; }
    }

    /**
     * Kept in save order; latestKey scans for the highest version and does not rely on this order.
     */
    private final List<KeyConfiguration> keyConfigurations = new ArrayList<KeyConfiguration>();
    private final Map<UUID, ExamRecord> exams = new LinkedHashMap<UUID, ExamRecord>();
    /**
     * Id of the open exam, or null. activeExam also checks that the exam still exists and is open.
     */
    @Nullable
    private UUID activeExamId;
    /**
     * Both counters only grow; loading sets each one above the highest stored value.
     */
    private long nextKeyVersion = 1L;
    private long nextExamSequence = 1L;
    /**
     * Replaced with a new random UUID on every change and on clear, so a receipt that hasn't
     * changed means the state hasn't changed since it was read.
     */
    private UUID stateReceipt = UUID.randomUUID();

    public LoreChuninExamSavedData() {
        super(DATA_NAME);
    }

    /**
     * Always registers under DATA_NAME by calling the no-argument constructor.
     */
    public LoreChuninExamSavedData(String name) {
        this();
    }

    /**
     * Rebuilds all state from a saved tag. It clears first, so a tag with a missing or different
     * schema version leaves empty state with counters back at one.
     */
    @Override
    public synchronized void func_76184_a(CompoundNBT nbt) {
        clear();
        if (nbt == null || !nbt.func_150297_b("SchemaVersion", TAG_INT)
                || nbt.func_74762_e("SchemaVersion") != SCHEMA_VERSION) {
            return;
        }

        long highestKeyVersion = 0L;
        // Keys are read one at a time. A malformed key is skipped, and when a key id repeats, the
        // first copy is kept.
        if (nbt.func_150297_b("KeyConfigurations", TAG_LIST)) {
            ListNBT storedKeys = nbt.func_150295_c("KeyConfigurations", TAG_COMPOUND);
            for (int index = 0; index < storedKeys.size(); index++) {
                try {
                    KeyConfiguration key = KeyConfiguration.fromNbt(storedKeys.func_150305_b(index));
                    if (!containsKeyConfiguration(key.id)) {
                        keyConfigurations.add(key);
                        highestKeyVersion = Math.max(highestKeyVersion, key.version);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Malformed answer-key records are skipped; valid ones are kept.
                }
            }
        }

        long highestExamSequence = 0L;
        // Debit receipts already claimed by accepted exams, counted across all exams.
        Set<UUID> accountedScrollDebits = new HashSet<UUID>();
        if (nbt.func_150297_b("Exams", TAG_LIST)) {
            ListNBT storedExams = nbt.func_150295_c("Exams", TAG_COMPOUND);
            for (int index = 0; index < storedExams.size(); index++) {
                try {
                    ExamRecord exam = ExamRecord.fromNbt(storedExams.func_150305_b(index));
                    Set<UUID> receipts = new HashSet<UUID>();
                    boolean duplicateReceipt = false;
                    // An exam is skipped whole if any receipt repeats inside it or was already
                    // claimed by an earlier accepted exam. Only accepted exams add their receipts
                    // to the shared set.
                    for (Submission submission : exam.submissions.values()) {
                        if (!receipts.add(submission.scrollDebitReceipt)
                                || accountedScrollDebits.contains(submission.scrollDebitReceipt)) {
                            duplicateReceipt = true;
                            break;
                        }
                    }
                    if (duplicateReceipt) continue;
                    // When an exam id repeats, the first copy is kept and the later one claims no
                    // receipts.
                    if (!exams.containsKey(exam.id)) {
                        accountedScrollDebits.addAll(receipts);
                        exams.put(exam.id, exam);
                        highestExamSequence = Math.max(highestExamSequence, exam.sequence);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Malformed exam records are skipped; the others are kept.
                }
            }
        }

        // Each next counter is the larger of one past the highest loaded value and the stored
        // counter. Keys up to version 4 with a stored NextKeyVersion of 3 give 5; a stored 9 gives
        // 9, so skipped records don't cause numbers to be reused.
        nextKeyVersion = Math.max(
                highestKeyVersion + 1L,
                nbt.func_150297_b("NextKeyVersion", TAG_LONG) ? nbt.func_74763_f("NextKeyVersion") : 1L);
        nextExamSequence = Math.max(
                highestExamSequence + 1L,
                nbt.func_150297_b("NextExamSequence", TAG_LONG) ? nbt.func_74763_f("NextExamSequence") : 1L);
        // Without a stored receipt, the random one set by clear stays.
        if (nbt.func_186855_b("StateReceipt"))
            stateReceipt = nbt.func_186857_a("StateReceipt");

        // The active exam is restored only if its record survived loading and is still open.
        if (nbt.func_186855_b("ActiveExam")) {
            UUID candidate = nbt.func_186857_a("ActiveExam");
            ExamRecord exam = exams.get(candidate);
            if (exam != null && !exam.isCompleted())
                activeExamId = candidate;
        }
    }

    @Override
    public synchronized CompoundNBT func_189551_b(CompoundNBT nbt) {
        nbt.func_74768_a("SchemaVersion", SCHEMA_VERSION);
        nbt.func_74772_a("NextKeyVersion", nextKeyVersion);
        nbt.func_74772_a("NextExamSequence", nextExamSequence);
        nbt.func_186854_a("StateReceipt", stateReceipt);

        ListNBT keys = new ListNBT();
        for (KeyConfiguration key : keyConfigurations) keys.add(key.toNbt());
        nbt.func_218657_a("KeyConfigurations", keys);

        ListNBT storedExams = new ListNBT();
        for (ExamRecord exam : exams.values()) storedExams.add(exam.toNbt());
        nbt.func_218657_a("Exams", storedExams);
        if (activeExamId != null) nbt.func_186854_a("ActiveExam", activeExamId);
        return nbt;
    }

    /**
     * The operator and answers are checked before a version is taken, so a rejected call doesn't
     * use up a version number.
     */
    public synchronized KeyConfiguration saveKey(UUID operatorId, String operatorName,
                                                 long savedAt, int[] answers) {
        requireIdentity(operatorId, "Answer-key operator");
        int[] copiedAnswers = requireAnswers(answers);
        KeyConfiguration key = new KeyConfiguration(
                UUID.randomUUID(), nextKeyVersion++, operatorId,
                cleanName(operatorName), Math.max(0L, savedAt), copiedAnswers);
        keyConfigurations.add(key);
        touch();
        return key;
    }

    @Nullable
    public synchronized KeyConfiguration latestKey() {
        KeyConfiguration latest = null;
        for (KeyConfiguration key : keyConfigurations) {
            if (latest == null || key.version > latest.version) latest = key;
        }
        return latest;
    }

    /**
     * Throws if an exam is already open or no key exists; both checks run before the sequence
     * counter moves.
     */
    public synchronized ExamRecord startExam(UUID operatorId, String operatorName, long startedAt) {
        requireIdentity(operatorId, "Exam operator");
        if (activeExam() != null)
            throw new IllegalStateException("A lore Chunin exam is already active.");
        KeyConfiguration latest = latestKey();
        if (latest == null)
            throw new IllegalStateException("No completed lore Chunin Exam Key has been saved.");
        // The new exam takes the newest key's id and a copy of its answers, so later saveKey calls
        // don't affect it.
        ExamRecord exam = new ExamRecord(
                UUID.randomUUID(), nextExamSequence++, latest.id, latest.answers,
                operatorId, cleanName(operatorName), Math.max(0L, startedAt));
        exams.put(exam.id, exam);
        activeExamId = exam.id;
        touch();
        return exam;
    }

    /**
     * Bad answers are reported before any exam check, so a malformed array gets INVALID_ANSWERS
     * even when no exam is open.
     */
    public synchronized SubmissionResult submit(UUID examId, UUID playerId, String playerName,
                                                long submittedAt, int[] answers) {
        if (!isValidAnswers(answers)) return SubmissionResult.INVALID_ANSWERS;
        ExamRecord exam = activeExam();
        if (exam == null) return SubmissionResult.NO_ACTIVE_EXAM;
        if (examId == null || !exam.id.equals(examId))
            return SubmissionResult.WRONG_EXAM;
        if (playerId == null) return SubmissionResult.INVALID_PLAYER;
        if (exam.hasSubmission(playerId)) return SubmissionResult.ALREADY_SUBMITTED;
        // A new submission starts ungraded with a fresh debit receipt that is not yet durable, and
        // the Submission constructor copies the answers.
        exam.submissions.put(playerId, new Submission(
                playerId, cleanName(playerName), Math.max(0L, submittedAt),
                answers, UUID.randomUUID(), false, -1, false));
        touch();
        return SubmissionResult.ACCEPTED;
    }

    @Nullable
    public synchronized ExamRecord endActiveExam(UUID operatorId, String operatorName,
                                                 long endedAt) {
        requireIdentity(operatorId, "Exam operator");
        ExamRecord exam = activeExam();
        if (exam == null) return null;
        // The end time is raised to zero and then to the start time before complete: -5 becomes 0,
        // then becomes startedAt if that is larger.
        exam.complete(operatorId, cleanName(operatorName),
                Math.max(exam.startedAt, Math.max(0L, endedAt)));
        activeExamId = null;
        touch();
        return exam;
    }

    @Nullable
    public synchronized ExamRecord activeExam() {
        if (activeExamId == null) return null;
        ExamRecord exam = exams.get(activeExamId);
        return exam == null || exam.isCompleted() ? null : exam;
    }

    /**
     * Only a completed exam accepts the flag; an unknown or open id throws. Calling again on an
     * already flagged exam still changes the receipt.
     */
    public synchronized void requestAutomation(UUID examId) {
        ExamRecord exam = exam(examId);
        if (exam == null || !exam.isCompleted())
            throw new IllegalArgumentException("completed exam");
        exam.automationRequested = true;
        touch();
    }

    @Nullable
    public synchronized ExamRecord exam(UUID examId) {
        return examId == null ? null : exams.get(examId);
    }

    /**
     * Ordered newest first by sequence number, not by end time.
     */
    public synchronized List<ExamRecord> completedExamsNewestFirst() {
        ArrayList<ExamRecord> results = new ArrayList<ExamRecord>();
        for (ExamRecord exam : exams.values()) {
            if (exam.isCompleted()) results.add(exam);
        }
        Collections.sort(results, new Comparator<ExamRecord>() {
            @Override
            public int compare(ExamRecord left, ExamRecord right) {
                return Long.compare(right.sequence, left.sequence);
            }
        });
        return Collections.unmodifiableList(results);
    }

    public synchronized int keyConfigurationCount() {
        return keyConfigurations.size();
    }

    public synchronized int examCount() { return exams.size(); }

    /**
     * Marks a submission's debit durable only when the exam, player and receipt all match, and
     * returns false otherwise. A repeat call returns true and leaves the receipt unchanged.
     */
    public synchronized boolean markScrollDebitDurable(UUID examId, UUID playerId, UUID debitReceipt) {
        ExamRecord exam = exams.get(examId);
        Submission submission = exam == null || playerId == null ? null : exam.submissions.get(playerId);
        if (submission == null || debitReceipt == null
                || !debitReceipt.equals(submission.scrollDebitReceipt)) {
            return false;
        }
        if (submission.scrollDebitDurable) return true;
        submission.scrollDebitDurable = true;
        touch();
        return true;
    }

    /**
     * Lists each of this player's submissions whose debit isn't durable yet, across open and
     * completed exams, with the oldest exam sequence first.
     */
    public synchronized java.util.List<PendingScrollDebit> pendingScrollDebits(UUID playerId) {
        if (playerId == null) return Collections.emptyList();
        ArrayList<PendingScrollDebit> pending = new ArrayList<PendingScrollDebit>();
        for (ExamRecord exam : exams.values()) {
            Submission submission = exam.submissions.get(playerId);
            if (submission != null && !submission.scrollDebitDurable)
                pending.add(new PendingScrollDebit(exam.id, submission.scrollDebitReceipt));
        }
        Collections.sort(pending, new Comparator<PendingScrollDebit>() {
            @Override
            public int compare(PendingScrollDebit left, PendingScrollDebit right) {
                ExamRecord leftExam = exams.get(left.examId);
                ExamRecord rightExam = exams.get(right.examId);
                long leftSequence = leftExam == null ? 0L : leftExam.sequence;
                long rightSequence = rightExam == null ? 0L : rightExam.sequence;
                return Long.compare(leftSequence, rightSequence);
            }
        });
        return Collections.unmodifiableList(pending);
    }

    /**
     * Compare with a value read earlier to tell whether anything changed in between.
     */
    public synchronized UUID getStateReceipt() { return stateReceipt; }

    /**
     * The full state in the same form that save writes.
     */
    public synchronized CompoundNBT snapshot() {
        return func_189551_b(new CompoundNBT());
    }

    /**
     * Reloads from a copy of the tag, skipping bad records the same way a world load does, then
     * marks the data dirty so the restored state gets saved. The snapshot's receipt is kept if it
     * has one.
     */
    public synchronized void restoreSnapshot(CompoundNBT nbt) {
        if (nbt == null) throw new IllegalArgumentException("Exam snapshot is required.");
        func_76184_a(nbt.func_74737_b());
        func_76185_a();
    }

    /**
     * Valid means exactly ten entries, each from 0 to 3; requireAnswers' message calls these A
     * through D.
     */
    public static boolean isValidAnswers(int[] answers) {
        if (answers == null || answers.length != QUESTION_COUNT) return false;
        for (int answer : answers) {
            if (answer < 0 || answer > 3) return false;
        }
        return true;
    }

    /**
     * Counts the positions where the answer equals the key, and throws if either array is invalid.
     * Eight matching positions give 8, which passes.
     */
    public static int gradeAnswers(int[] key, int[] answers) {
        int[] safeKey = requireAnswers(key);
        int[] safeAnswers = requireAnswers(answers);
        int score = 0;
        for (int index = 0; index < QUESTION_COUNT; index++) {
            if (safeKey[index] == safeAnswers[index]) score++;
        }
        return score;
    }

    /**
     * Always uses the overworld's storage, whatever server world is passed in, so every dimension
     * shares one instance, which is created on first use.
     */
    public static LoreChuninExamSavedData get(ServerWorld world) {
        if (world == null || world.func_73046_m() == null)
            throw new IllegalArgumentException("Lore Chunin exam data requires a server world.");
        MinecraftServer server = world.func_73046_m();
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        if (overworld == null)
            throw new IllegalStateException("Lore Chunin exam data requires the overworld.");
        return overworld.func_217481_x().func_215752_a(
                LoreChuninExamSavedData::new, DATA_NAME);
    }

    /**
     * Resets everything before a load, including a new receipt so it differs from the one before
     * the load.
     */
    private void clear() {
        keyConfigurations.clear();
        exams.clear();
        activeExamId = null;
        nextKeyVersion = 1L;
        nextExamSequence = 1L;
        stateReceipt = UUID.randomUUID();
    }

    /**
     * Every state change goes through here: it sets a new receipt and the dirty flag that makes
     * the game save this data.
     */
    private void touch() {
        stateReceipt = UUID.randomUUID();
        func_76185_a();
    }

    private boolean containsKeyConfiguration(UUID id) {
        for (KeyConfiguration key : keyConfigurations) {
            if (key.id.equals(id)) return true;
        }
        return false;
    }

    /**
     * Returns a copy, so stored arrays are never shared with a caller's array.
     */
    private static int[] requireAnswers(int[] answers) {
        if (!isValidAnswers(answers))
            throw new IllegalArgumentException(
                    "Lore Chunin exams require exactly ten answers from A through D.");
        return answers.clone();
    }

    private static void requireIdentity(UUID id, String label) {
        if (id == null) throw new IllegalArgumentException(label + " identity is required.");
    }

    /**
     * Null or blank becomes Unknown; otherwise the name is trimmed and cut to 64 characters.
     */
    private static String cleanName(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) clean = "Unknown";
        return clean.length() <= MAX_NAME_LENGTH
                ? clean : clean.substring(0, MAX_NAME_LENGTH);
    }

    private static int requirePositiveInt(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_INT) || nbt.func_74762_e(key) <= 0)
            throw new IllegalArgumentException(key + " is missing or invalid.");
        return nbt.func_74762_e(key);
    }

    /**
     * Accepts only a value stored as a long tag and greater than zero.
     */
    private static long requirePositiveLong(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_LONG) || nbt.func_74763_f(key) <= 0L)
            throw new IllegalArgumentException(key + " is missing or invalid.");
        return nbt.func_74763_f(key);
    }

    /**
     * Accepts only a value stored as a long tag and zero or more.
     */
    private static long requireNonNegativeLong(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_LONG) || nbt.func_74763_f(key) < 0L)
            throw new IllegalArgumentException(key + " is missing or invalid.");
        return nbt.func_74763_f(key);
    }

    /**
     * Uses the UUID-aware presence check; a missing UUID throws.
     */
    private static UUID requireUuid(CompoundNBT nbt, String key) {
        if (!nbt.func_186855_b(key))
            throw new IllegalArgumentException(key + " is missing or invalid.");
        return nbt.func_186857_a(key);
    }

    /**
     * The name must be stored as a string tag, and is then cleaned the same way as a live name.
     */
    private static String requireName(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_STRING))
            throw new IllegalArgumentException(key + " is missing or invalid.");
        return cleanName(nbt.func_74779_i(key));
    }

    /**
     * The value must be stored as an int array, and is then checked and copied like a live answer
     * array.
     */
    private static int[] requireStoredAnswers(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_INT_ARRAY))
            throw new IllegalArgumentException(key + " is missing or invalid.");
        return requireAnswers(nbt.func_74759_k(key));
    }
}
