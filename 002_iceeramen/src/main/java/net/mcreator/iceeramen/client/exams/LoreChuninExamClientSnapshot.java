/*
 * Turns an exam screen payload received on the client into an immutable, validated snapshot for
 * one of three screen modes. decode picks the mode and requires a session id. It then reads either
 * grading figures (total, index, timestamps, submission count, passers) or a ten-slot answer
 * array, and throws IllegalArgumentException on any malformed or out-of-range value. Fields a mode
 * does not use keep fixed defaults: grading snapshots carry an all-unanswered array, and the other
 * modes carry zero counts and no passers. Answers are cloned on the way in and out, and passers
 * are held in an unmodifiable list.
 */
package net.mcreator.iceeramen.client.exams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LoreChuninExamClientSnapshot {
	/**
	 * Every answer array has exactly this many slots, and a passer's score may not exceed it.
	 */
	public static final int QUESTION_COUNT = 10;
	/**
	 * NBT tag type ids, used to check that a key holds the expected kind of value before it is
	 * read.
	 */
	private static final int TAG_INT = 3;
	private static final int TAG_LONG = 4;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_INT_ARRAY = 11;
	/**
	 * Caps on lengths and counts read from the payload; any value past them makes decode throw.
	 */
	private static final int MAX_EXAM_ID_LENGTH = 96;
	private static final int MAX_PLAYER_NAME_LENGTH = 64;
	private static final int MAX_PASSERS = 4096;
	private static final int MAX_COMPLETED_EXAMS = 100000;
	private static final int MAX_SUBMISSIONS = 1000000;

	private final Mode mode;
	private final UUID sessionId;
	private final String examId;
	/**
	 * One slot per question, holding -1 for unanswered or a choice from 0 to 3.
	 */
	private final int[] answers;
	private final long startedAt;
	private final long endedAt;
	private final int submissionCount;
	/**
	 * Only meaningful in GRADING mode, where 0 <= index < total, or exactly 0 when total is 0.
	 */
	private final int index;
	private final int total;
	private final List<Passer> passers;

	private LoreChuninExamClientSnapshot(Mode mode, UUID sessionId, String examId, int[] answers, long startedAt,
			long endedAt, int submissionCount, int index, int total, List<Passer> passers) {
		this.mode = mode;
		this.sessionId = sessionId;
		this.examId = examId;
		// Copied so later changes to the caller's array cannot alter the snapshot.
		this.answers = answers.clone();
		this.startedAt = startedAt;
		this.endedAt = endedAt;
		this.submissionCount = submissionCount;
		this.index = index;
		this.total = total;
		// Copied into an unmodifiable list, so getPassers can hand it out directly.
		this.passers = Collections.unmodifiableList(new ArrayList<>(passers));
	}

	/**
	 * Callers get either a fully validated snapshot or an IllegalArgumentException, never a partly
	 * filled one.
	 */
	public static LoreChuninExamClientSnapshot decode(CompoundNBT payload) {
		if (payload == null)
			throw new IllegalArgumentException("Lore Chunin exam snapshot payload is required.");
		CompoundNBT root = payload.func_74737_b();
		Mode mode = Mode.parse(modeValue(root), root);
		UUID sessionId = requireSessionId(root);
		String examId = cleanExamId(root.func_74779_i("ExamId"));
		// Answer-key payloads may name the exam under ConfigId instead, and an empty id is still
		// accepted in this mode.
		if (mode == Mode.ANSWER_KEY && examId.isEmpty())
			examId = cleanExamId(root.func_74779_i("ConfigId"));
		if (mode == Mode.GRADING) {
			int total = boundedInt(root, "Total", 0, MAX_COMPLETED_EXAMS);
			// The upper bound is total - 1, so Total 3 allows Index 0..2; with Total 0 the range
			// collapses to exactly 0.
			int index = boundedInt(root, "Index", 0, total == 0 ? 0 : total - 1);
			// An empty grading snapshot (total 0) needs neither an exam id nor ordered timestamps.
			if (total > 0 && examId.isEmpty())
				throw new IllegalArgumentException("Lore Chunin grading snapshot requires an exam id.");
			// Both timestamps must be present and non-negative even when total is 0.
			long startedAt = boundedLong(root, "StartedAt");
			long endedAt = boundedLong(root, "EndedAt");
			if (total > 0 && endedAt < startedAt)
				throw new IllegalArgumentException("Lore Chunin grading timestamps are invalid.");
			int submissionCount = boundedInt(root, "SubmissionCount", 0, MAX_SUBMISSIONS);
			List<Passer> passers = decodePassers(root);
			// Every passer must come from a submission, so 5 passers with SubmissionCount 4 is
			// rejected.
			if (passers.size() > submissionCount)
				throw new IllegalArgumentException("Lore Chunin grading snapshot has more passers than submissions.");
			return new LoreChuninExamClientSnapshot(mode, sessionId, examId, unanswered(), startedAt, endedAt,
					submissionCount, index, total, passers);
		}
		if (mode == Mode.PARTICIPANT && examId.isEmpty())
			throw new IllegalArgumentException("Lore Chunin answer sheet requires an exam id.");
		// Participant and answer-key snapshots keep timestamps, counts and index at zero and have
		// no passers.
		return new LoreChuninExamClientSnapshot(mode, sessionId, examId, decodeAnswers(root), 0L, 0L, 0, 0, 0,
				Collections.emptyList());
	}

	public Mode getMode() {
		return mode;
	}

	public UUID getSessionId() {
		return sessionId;
	}

	public String getExamId() {
		return examId;
	}

	/**
	 * Returns a copy so callers cannot change the stored answers.
	 */
	public int[] getAnswers() {
		return answers.clone();
	}

	public long getStartedAt() {
		return startedAt;
	}

	public long getEndedAt() {
		return endedAt;
	}

	public int getSubmissionCount() {
		return submissionCount;
	}

	public int getIndex() {
		return index;
	}

	public int getTotal() {
		return total;
	}

	public List<Passer> getPassers() {
		return passers;
	}

	/**
	 * Takes the mode name from Mode, falling back to Screen and then Kind. An empty result lets
	 * Mode.parse infer the mode from other keys.
	 */
	private static String modeValue(CompoundNBT root) {
		String value = root.func_74779_i("Mode");
		if (value.isEmpty())
			value = root.func_74779_i("Screen");
		if (value.isEmpty())
			value = root.func_74779_i("Kind");
		return value;
	}

	/**
	 * Checks SessionId and then Session for a stored id, then falls back to parsing the text under
	 * SessionId, or Session if that is empty. Empty or unparseable text is rethrown with a clearer
	 * message.
	 */
	private static UUID requireSessionId(CompoundNBT root) {
		if (root.func_186855_b("SessionId"))
			return root.func_186857_a("SessionId");
		if (root.func_186855_b("Session"))
			return root.func_186857_a("Session");
		String encoded = root.func_74779_i("SessionId");
		if (encoded.isEmpty())
			encoded = root.func_74779_i("Session");
		try {
			return UUID.fromString(encoded);
		} catch (IllegalArgumentException exception) {
			throw new IllegalArgumentException("Lore Chunin exam snapshot requires a session id.");
		}
	}

	/**
	 * A missing Answers key yields ten unanswered slots. A present key must be an int array of
	 * exactly ten values, each from -1 to 3.
	 */
	private static int[] decodeAnswers(CompoundNBT root) {
		int[] answers = unanswered();
		if (!root.func_74764_b("Answers"))
			return answers;
		if (!root.func_150297_b("Answers", TAG_INT_ARRAY))
			throw new IllegalArgumentException("Lore Chunin answer snapshot has an invalid answer list.");
		int[] encoded = root.func_74759_k("Answers");
		if (encoded.length != QUESTION_COUNT)
			throw new IllegalArgumentException("Lore Chunin answer snapshot must contain ten answers.");
		for (int index = 0; index < encoded.length; index++) {
			if (encoded[index] < -1 || encoded[index] > 3)
				throw new IllegalArgumentException("Lore Chunin answer snapshot contains an invalid choice.");
			answers[index] = encoded[index];
		}
		return answers;
	}

	/**
	 * A missing Passers key means no passers. Each entry needs a PlayerName string and a Score
	 * int. The trimmed name must be non-empty and at most 64 characters, and the score must be
	 * from 8 to 10, so a score of 7 is rejected.
	 */
	private static List<Passer> decodePassers(CompoundNBT root) {
		if (!root.func_74764_b("Passers"))
			return Collections.emptyList();
		if (!root.func_150297_b("Passers", TAG_LIST))
			throw new IllegalArgumentException("Lore Chunin grading snapshot has an invalid passer list.");
		ListNBT encoded = root.func_150295_c("Passers", TAG_COMPOUND);
		if (encoded.size() > MAX_PASSERS)
			throw new IllegalArgumentException("Lore Chunin grading snapshot has too many passers.");
		List<Passer> passers = new ArrayList<>(encoded.size());
		for (int index = 0; index < encoded.size(); index++) {
			CompoundNBT entry = encoded.func_150305_b(index);
			if (!entry.func_150297_b("PlayerName", TAG_STRING) || !entry.func_150297_b("Score", TAG_INT))
				throw new IllegalArgumentException("Lore Chunin grading snapshot has an invalid passer.");
			String name = cleanPlayerName(entry.func_74779_i("PlayerName"));
			int score = entry.func_74762_e("Score");
			if (name.isEmpty() || score < 8 || score > QUESTION_COUNT)
				throw new IllegalArgumentException("Lore Chunin grading snapshot has an invalid passer result.");
			passers.add(new Passer(name, score));
		}
		return passers;
	}

	/**
	 * Requires key to hold an int within [minimum, maximum] inclusive; a missing key, or one of
	 * another type, throws instead of defaulting to zero.
	 */
	private static int boundedInt(CompoundNBT root, String key, int minimum, int maximum) {
		if (!root.func_150297_b(key, TAG_INT))
			throw new IllegalArgumentException("Lore Chunin snapshot is missing " + key + ".");
		int value = root.func_74762_e(key);
		if (value < minimum || value > maximum)
			throw new IllegalArgumentException("Lore Chunin snapshot contains invalid " + key + ".");
		return value;
	}

	/**
	 * Requires a long value under key that is not negative.
	 */
	private static long boundedLong(CompoundNBT root, String key) {
		if (!root.func_150297_b(key, TAG_LONG) || root.func_74763_f(key) < 0L)
			throw new IllegalArgumentException("Lore Chunin snapshot is missing or has invalid " + key + ".");
		return root.func_74763_f(key);
	}

	/**
	 * -1 in every slot marks all questions as unanswered.
	 */
	private static int[] unanswered() {
		int[] answers = new int[QUESTION_COUNT];
		Arrays.fill(answers, -1);
		return answers;
	}

	/**
	 * Null becomes empty, and whitespace is trimmed before the 96-character limit is checked.
	 */
	private static String cleanExamId(String value) {
		String clean = value == null ? "" : value.trim();
		if (clean.length() > MAX_EXAM_ID_LENGTH)
			throw new IllegalArgumentException("Lore Chunin exam id is too long.");
		return clean;
	}

	/**
	 * Same trimming as exam ids, with a 64-character limit.
	 */
	private static String cleanPlayerName(String value) {
		String clean = value == null ? "" : value.trim();
		if (clean.length() > MAX_PLAYER_NAME_LENGTH)
			throw new IllegalArgumentException("Lore Chunin passer name is too long.");
		return clean;
	}

	public enum Mode {
		PARTICIPANT, ANSWER_KEY, GRADING;

		/**
		 * Names match case-insensitively after trimming, so " Results " becomes GRADING. An
		 * unknown non-empty name throws. An empty name infers the mode: the KeyMode flag gives
		 * ANSWER_KEY, a Passers or Total key gives GRADING, and otherwise PARTICIPANT.
		 */
		private static Mode parse(String value, CompoundNBT root) {
			String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
			if ("participant".equals(normalized) || "answer_sheet".equals(normalized) || "exam".equals(normalized))
				return PARTICIPANT;
			if ("answer_key".equals(normalized) || "key".equals(normalized))
				return ANSWER_KEY;
			if ("grading".equals(normalized) || "results".equals(normalized))
				return GRADING;
			if (!normalized.isEmpty())
				throw new IllegalArgumentException("Lore Chunin snapshot has an unknown screen mode.");
			if (root.func_74767_n("KeyMode"))
				return ANSWER_KEY;
			if (root.func_74764_b("Passers") || root.func_74764_b("Total"))
				return GRADING;
			return PARTICIPANT;
		}
	}

	/**
	 * A validated passer entry: a non-empty trimmed name and a score from 8 to 10.
	 */
	public static final class Passer {
		private final String playerName;
		private final int score;

		private Passer(String playerName, int score) {
			this.playerName = playerName;
			this.score = score;
		}

		public String getPlayerName() {
			return playerName;
		}

		public int getScore() {
			return score;
		}
	}
}
