/*
 * Loads, checks and caches one written-exam question bank per village from JSON resources, then
 * builds seeded exam papers from a loaded bank. get normalises the village id and consults CACHE
 * and FAILED before it reads the resource. It then hands the parsed tree to parse, which passes
 * each question element to question. Both append to one shared problems list and return null if
 * that list grew during their own call. The helpers onlyKeys, text, string and integer add
 * messages instead of throwing, so one pass reports every problem in a file. pick draws from a
 * Bank and uses one Random for both the question order and each question's option order.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The written exam's question banks.
 *
 * One file per village, one schema, checked here. A bank is all-or-nothing:
 * any problem discards the whole file. Bank files live on the resource path
 * in data/iceeramen/chronicle/exams/<village>.json.
 *
 * A bank needs at least question_count questions per tier.
 */
public final class ExamQuestionBanks {
    /**
     * The leading slash makes Class.getResourceAsStream resolve from the classpath root rather
     * than relative to this class's package.
     */
    public static final String FOLDER = "/data/iceeramen/chronicle/exams/";
    /**
     * Sets both the exact size of each options array and the legal answer range, 0 to OPTION_COUNT
     * - 1.
     */
    public static final int OPTION_COUNT = 3;
    /** Longest question line the paper accepts. */
    public static final int MAX_QUESTION_CHARS = 58;
    /**
     * Each of these limits is enforced by text, which rejects longer values rather than cutting
     * them.
     */
    public static final int MAX_OPTION_CHARS = 16;
    public static final int MAX_TITLE_CHARS = 34;
    public static final int MAX_FLAVOUR_CHARS = 100;
    /**
     * The tier loop in parse requires question_count valid questions for every entry here;
     * question maps academy to id letter "a" and any other listed tier to "c".
     */
    public static final List<String> TIERS = Collections.unmodifiableList(Arrays.asList("academy", "chunin"));
    public static final List<String> TOPICS = Collections.unmodifiableList(
            Arrays.asList("history", "kage", "rules", "tactics", "clans", "lore", "geography"));
    /**
     * Compared case-sensitively against the trimmed canon value.
     */
    public static final List<String> CANON = Collections.unmodifiableList(Arrays.asList("M", "A", "orig"));
    /**
     * onlyKeys rejects keys that are not listed here and reports every listed key that is absent,
     * so pass_score, question_count and time_seconds must appear even though integer has defaults
     * for them.
     */
    private static final List<String> ROOT_KEYS = Collections.unmodifiableList(Arrays.asList(
            "village", "title", "flavour", "pass_score", "question_count", "time_seconds", "questions"));
    private static final List<String> QUESTION_KEYS = Collections.unmodifiableList(Arrays.asList(
            "id", "tier", "topic", "question", "options", "answer", "canon", "source"));

    public static final String FALLBACK = "leaf";

    private ExamQuestionBanks() {
    }

    /**
     * Built only by question after every check has passed, so answer is a valid index into
     * options.
     */
    public static final class Question {
        public final String id;
        public final String tier;
        public final String topic;
        public final String prompt;
        public final List<String> options;
        /** Index of the correct option, 0-2. */
        public final int answer;
        public final String canon;
        public final String source;

        Question(String id, String tier, String topic, String prompt,
                 List<String> options, int answer, String canon, String source) {
            this.id = id;
            this.tier = tier;
            this.topic = topic;
            this.prompt = prompt;
            // The read-only view stops callers from changing the options after validation.
            this.options = Collections.unmodifiableList(options);
            this.answer = answer;
            this.canon = canon;
            this.source = source;
        }

        public String correctOption() {
            return options.get(answer);
        }
    }

    public static final class Bank {
        public final String village;
        public final String title;
        public final String flavour;
        public final int passScore;
        public final int questionCount;
        public final int seconds;
        public final List<Question> questions;

        /**
         * Built only by parse, with passScore between 1 and questionCount.
         */
        Bank(String village, String title, String flavour, int passScore,
             int questionCount, int seconds, List<Question> questions) {
            this.village = village;
            this.title = title;
            this.flavour = flavour;
            this.passScore = passScore;
            this.questionCount = questionCount;
            this.seconds = seconds;
            this.questions = Collections.unmodifiableList(questions);
        }

        /** The pass mark as a percentage, 1-100. */
        public int passPercent() {
            // Example: passScore 7 of questionCount 10 gives 70, and 2 of 3 gives 66.67, which
            // rounds to 67; the inner Math.max avoids dividing by zero and the outer clamp keeps
            // the result in 1-100.
            return Math.max(1, Math.min(100, (int) Math.round(100.0 * passScore / Math.max(1, questionCount))));
        }

        /** Questions legal for a tier; mixed takes every tier. */
        public List<Question> tier(String tier) {
            // Builds a fresh list on every call, so callers such as pick may shuffle it; an
            // unknown tier gives an empty list.
            List<Question> out = new ArrayList<>();
            for (Question q : questions) {
                if ("mixed".equals(tier) || q.tier.equals(tier)) {
                    out.add(q);
                }
            }
            return out;
        }
    }

    /** One question as a paper shows it: shuffled options and the index of the correct one. */
    public static final class Picked {
        public final String id;
        public final String prompt;
        public final List<String> options;
        public final int correct;

        public Picked(String id, String prompt, List<String> options, int correct) {
            this.id = id;
            this.prompt = prompt;
            this.options = Collections.unmodifiableList(options);
            this.correct = correct;
        }
    }

    /**
     * Keyed by lowercased village id; CACHE and FAILED are only touched inside synchronized static
     * methods, so they share the class lock.
     */
    private static final Map<String, Bank> CACHE = new HashMap<>();
    /**
     * Holds the reason for each failed id; an entry blocks reloading until clear is called.
     */
    private static final Map<String, String> FAILED = new HashMap<>();

    /** Loads a village bank, or null if missing or invalid. */
    @Nullable
    public static synchronized Bank get(String village) {
        if (village == null) {
            return null;
        }
        String id = village.toLowerCase(Locale.ROOT);
        // Ids with other characters return null without a FAILED entry, so problem reports nothing
        // for them; the pattern also keeps slashes and dots out of the resource path.
        if (!id.matches("[a-z0-9_]+")) {
            return null;
        }
        Bank cached = CACHE.get(id);
        // For a failed id, cached is null, so the earlier null result is returned without reading
        // the resource again.
        if (cached != null || FAILED.containsKey(id)) {
            return cached;
        }
        // Read, parse and unchecked errors all reach the catch below and are recorded as the
        // failure reason.
        try (InputStream in = ExamQuestionBanks.class.getResourceAsStream(FOLDER + id + ".json")) {
            if (in == null) {
                FAILED.put(id, "no bank file");
                return null;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                List<String> problems = new ArrayList<>();
                Bank bank = parse(id, new JsonParser().parse(reader), problems);
                if (bank == null) {
                    FAILED.put(id, String.join("; ", problems));
                } else {
                    CACHE.put(id, bank);
                }
                return bank;
            }
        } catch (Exception ex) {
            FAILED.put(id, ex.toString());
            return null;
        }
    }

    @Nullable
    public static synchronized String problem(String village) {
        return village == null ? null : FAILED.get(village.toLowerCase(Locale.ROOT));
    }

    public static synchronized void clear() {
        CACHE.clear();
        FAILED.clear();
    }

    @Nullable
    public static Bank parse(String id, JsonElement element, List<String> problems) {
        int before = problems.size();
        if (element == null || !element.isJsonObject()) {
            problems.add(id + ": not a JSON object");
            return null;
        }
        JsonObject json = element.getAsJsonObject();
        onlyKeys(json, ROOT_KEYS, id, problems);

        String village = string(json, "village", id, problems);
        // string trims but does not lowercase, so a file with village "Leaf" fails here even
        // though get lowercased the id to leaf.
        if (village != null && !village.equals(id)) {
            problems.add(id + ".village: must match the file name (" + id + "), not " + village);
        }
        String title = text(json.get("title"), MAX_TITLE_CHARS, id + ".title", problems);
        String flavour = text(json.get("flavour"), MAX_FLAVOUR_CHARS, id + ".flavour", problems);
        int count = integer(json, "question_count", 10, 1, 16, id, problems);
        // Must follow the count line: the default is ceil(count * 0.7) and the upper bound is
        // count. For count 10 the default is 7, and for count 3 it is ceil(2.1) = 3.
        int pass = integer(json, "pass_score", Math.max(1, (int) Math.ceil(count * 0.7)), 1, count, id, problems);
        int seconds = integer(json, "time_seconds", 90, 20, 600, id, problems);

        List<Question> questions = new ArrayList<>();
        JsonElement array = json.get("questions");
        // Returns at once, so the question and tier checks do not run when the list is missing,
        // not an array or empty.
        if (array == null || !array.isJsonArray() || array.getAsJsonArray().size() == 0) {
            problems.add(id + ".questions: needs a non-empty list");
            return null;
        }
        JsonArray list = array.getAsJsonArray();
        Set<String> ids = new HashSet<>();
        Set<String> prompts = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            String where = id + ".questions[" + i + "]";
            // A null result means question has already added its problems; the loop goes on so
            // later questions are still checked.
            Question q = question(list.get(i), id, where, problems);
            if (q != null) {
                if (!ids.add(q.id)) {
                    problems.add(where + ".id: duplicate " + q.id);
                }
                // Prompts are compared case-insensitively, so "Who?" and "who?" count as
                // duplicates.
                if (!prompts.add(q.prompt.toLowerCase(Locale.ROOT))) {
                    problems.add(where + ".question: duplicate prompt");
                }
                questions.add(q);
            }
        }
        // Only valid questions are counted. Example: with count 10, twelve academy and eight
        // chunin questions add one problem for chunin.
        for (String tier : TIERS) {
            int size = 0;
            for (Question q : questions) {
                if (q.tier.equals(tier)) {
                    size++;
                }
            }
            if (size < count) {
                problems.add(id + ".questions: " + size + " " + tier
                        + " questions, need at least question_count (" + count + ")");
            }
        }
        if (problems.size() > before) {
            return null;
        }
        return new Bank(id, title, flavour, pass, count, seconds, questions);
    }

    @Nullable
    private static Question question(JsonElement element, String village, String where, List<String> problems) {
        if (element == null || !element.isJsonObject()) {
            problems.add(where + ": not an object");
            return null;
        }
        int before = problems.size();
        JsonObject q = element.getAsJsonObject();
        onlyKeys(q, QUESTION_KEYS, where, problems);

        String qid = string(q, "id", where, problems);
        String tier = string(q, "tier", where, problems);
        if (tier != null && !TIERS.contains(tier)) {
            problems.add(where + ".tier: academy or chunin, not " + tier);
        }
        if (qid != null && tier != null && TIERS.contains(tier)) {
            // Checked only for a known tier. For village leaf and tier chunin the id must be
            // leaf.c plus exactly two digits: leaf.c07 passes, leaf.c7 and leaf.c107 fail.
            String expected = village + "." + ("academy".equals(tier) ? "a" : "c");
            if (!qid.startsWith(expected) || !qid.substring(expected.length()).matches("[0-9]{2}")) {
                problems.add(where + ".id: " + tier + " ids look like " + expected + "01, not " + qid);
            }
        }
        String topic = string(q, "topic", where, problems);
        if (topic != null && !TOPICS.contains(topic)) {
            problems.add(where + ".topic: unknown topic " + topic + " (one of " + TOPICS + ")");
        }
        String prompt = text(q.get("question"), MAX_QUESTION_CHARS, where + ".question", problems);
        if (prompt != null && !prompt.endsWith("?") && !prompt.endsWith("...")) {
            problems.add(where + ".question: end with '?' or '...'");
        }
        List<String> options = new ArrayList<>();
        JsonElement opts = q.get("options");
        // Each option goes through text, so it must be printable ASCII of at most
        // MAX_OPTION_CHARS; options are compared case-insensitively for duplicates.
        if (opts == null || !opts.isJsonArray() || opts.getAsJsonArray().size() != OPTION_COUNT) {
            problems.add(where + ".options: exactly " + OPTION_COUNT + " options");
        } else {
            Set<String> seen = new HashSet<>();
            for (int o = 0; o < OPTION_COUNT; o++) {
                String option = text(opts.getAsJsonArray().get(o), MAX_OPTION_CHARS,
                        where + ".options[" + o + "]", problems);
                if (option != null && !seen.add(option.toLowerCase(Locale.ROOT))) {
                    problems.add(where + ".options[" + o + "]: duplicate option");
                }
                options.add(option);
            }
        }
        // A missing answer would make integer return -1 silently, so its presence is checked here;
        // the added problem stops -1 from reaching a Question.
        if (!q.has("answer")) {
            problems.add(where + ".answer: is required");
        }
        int answer = integer(q, "answer", -1, 0, OPTION_COUNT - 1, where, problems);
        String canon = string(q, "canon", where, problems);
        if (canon != null && !CANON.contains(canon)) {
            problems.add(where + ".canon: one of " + CANON + ", not " + canon);
        }
        String source = string(q, "source", where, problems);

        // Any problem from this question rejects the question, and with it the whole bank in
        // parse.
        if (problems.size() > before) {
            return null;
        }
        return new Question(qid, tier, topic, prompt, options, answer, canon, source);
    }

    /**
     * Seats one paper: up to count questions from the tier (or from the whole
     * bank if the tier has none), in a seeded order and with seeded option
     * shuffles.
     */
    public static List<Picked> pick(Bank bank, String tier, int count, long seed) {
        List<Question> pool = bank.tier(tier);
        if (pool.isEmpty()) {
            pool = new ArrayList<>(bank.questions);
        }
        Random random = new Random(seed);
        Collections.shuffle(pool, random);
        List<Picked> paper = new ArrayList<>();
        // A count larger than the pool gives a shorter paper, and a count of zero or less gives an
        // empty one.
        for (int i = 0; i < Math.min(count, pool.size()); i++) {
            Question q = pool.get(i);
            List<Integer> order = new ArrayList<>();
            for (int o = 0; o < q.options.size(); o++) {
                order.add(o);
            }
            Collections.shuffle(order, random);
            List<String> shown = new ArrayList<>();
            int correct = 0;
            // shown[o] is options[order[o]]. Example: options A, B, C with answer 1 and order 2,
            // 0, 1 give shown C, A, B and correct 2. The starting value 0 is always overwritten,
            // because every index appears in order.
            for (int o = 0; o < order.size(); o++) {
                int source = order.get(o);
                shown.add(q.options.get(source));
                if (source == q.answer) {
                    correct = o;
                }
            }
            paper.add(new Picked(q.id, q.prompt, shown, correct));
        }
        return paper;
    }

    /**
     * Reports unknown keys first and then missing ones.
     */
    private static void onlyKeys(JsonObject json, List<String> allowed, String where, List<String> problems) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!allowed.contains(entry.getKey())) {
                problems.add(where + "." + entry.getKey() + ": unknown key (allowed: " + allowed + ")");
            }
        }
        for (String key : allowed) {
            if (!json.has(key)) {
                problems.add(where + "." + key + ": missing");
            }
        }
    }

    @Nullable
    private static String text(@Nullable JsonElement element, int max, String where, List<String> problems) {
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            problems.add(where + ": must be a string");
            return null;
        }
        String value = element.getAsString();
        if (value.trim().isEmpty() || !value.equals(value.trim())) {
            problems.add(where + ": must be non-empty with no outer spaces");
            return null;
        }
        if (value.length() > max) {
            problems.add(where + ": " + value.length() + " characters, the paper fits " + max + ": " + value);
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 32 || c > 126) {
                problems.add(where + ": ASCII only (the paper font): " + value);
                return null;
            }
        }
        return value;
    }

    /**
     * Accepts any JSON primitive, such as a number or boolean, as its string form and returns it
     * trimmed, with no length or character limit.
     */
    private static String string(JsonObject json, String key, String where, List<String> problems) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive() || value.getAsString().trim().isEmpty()) {
            problems.add(where + "." + key + ": is required text");
            return null;
        }
        return value.getAsString().trim();
    }

    /**
     * A missing key returns the fallback with no problem added. A value that is not a number, is
     * fractional (2.5 differs from its rint, 2.0) or is out of range adds a problem and also
     * returns the fallback, so parsing can continue. Conversion errors are reported the same way
     * by the catch.
     */
    private static int integer(JsonObject json, String key, int fallback, int min, int max,
                               String where, List<String> problems) {
        JsonElement value = json.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                    || value.getAsDouble() != Math.rint(value.getAsDouble())) {
                problems.add(where + "." + key + ": must be a whole number");
                return fallback;
            }
            int parsed = value.getAsInt();
            if (parsed < min || parsed > max) {
                problems.add(where + "." + key + ": must be " + min + "-" + max);
                return fallback;
            }
            return parsed;
        } catch (RuntimeException invalid) {
            problems.add(where + "." + key + ": must be a whole number");
            return fallback;
        }
    }
}
