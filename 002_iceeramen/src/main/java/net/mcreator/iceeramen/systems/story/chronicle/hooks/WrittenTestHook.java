/*
 * Runs a timed multiple-choice written exam as a chronicle step, with all questions, answers and
 * scoring kept in the step's NBT data on the server. The first tick calls begin, which picks a
 * question bank, a seeded paper and seeded hint slots, stores them and pushes a menu snapshot;
 * decorate and view later turn that data into a client sheet without the correct-answer field.
 * Answers reach grade from onSubmit, from autopilot, or from tick once the deadline passes; grade
 * scores them with the pure static grade and records the verdict. State runs from empty to open,
 * then pass or fail; tick completes a pass after STAMP_TICKS and starts a retake from fail once
 * retakeReady allows it.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleArc;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleMission;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleRegistry;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSites;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;

/**
 * "written_test" — письменный экзамен, целиком на сервере. Вопросы, верные ответы и подсказки
 * подглядывания выбираются и проверяются здесь; клиент получает лист без поля верного ответа
 * (подсказки при этом видны).
 * <p>
 * Каждый ответ по подсказке может быть замечен проктором, и это стоит двух баллов.
 * <p>
 * Параметры:
 *   bank (id банка, или "auto" — банк деревни игрока, иначе leaf), tier (auto|academy|chunin|mixed),
 *   count, seconds, pass (% верных ответов), retry_minutes (пауза
 *   перед пересдачей; одна выполненная Duty снимает её), cheats (true/false),
 *   cheat_pass (сколько незамеченных ответов по подсказкам засчитывают сдачу),
 *   label (подпись листа).
 */
public final class WrittenTestHook implements ChronicleHooks.Hook {

    /**
     * Hook id; onSubmit and decorate use it to find the player's active step of this kind.
     */
    public static final String ID = "written_test";
    /** ключ вида экзаменационного листа в снимке меню. */
    public static final String VIEW = "exam_paper";

    // --- состояние в ChronicleStepData --------------------------------
    static final String STATE = "wt_state";        // "" | open | pass | fail
    /**
     * Paper attempt number, starting at 1 and raised by each retake; it feeds the seed and the
     * view's session string.
     */
    static final String TRY = "wt_try";
    /**
     * Stored so that grade reproduces the same catch rolls that belong to this paper.
     */
    static final String SEED = "wt_seed";
    /**
     * World tick at which the paper expires, including GRACE_TICKS beyond the visible timer.
     */
    static final String DEADLINE = "wt_deadline";
    /**
     * World tick when the paper was issued; autopilot waits 40 ticks from here.
     */
    static final String OPENED = "wt_opened";
    static final String NONCE = "wt_nonce";        // растёт при каждой выдаче листа
    /**
     * Holds the village of the bank the paper was drawn from.
     */
    static final String BANK = "wt_bank";
    static final String TITLE = "wt_title";
    /**
     * Bank flavour text followed by the cheat source's intro, or empty parts where absent.
     */
    static final String INTRO = "wt_intro";
    /**
     * Each entry holds id, prompt p, options o, correct index c, and h, which equals c on hinted
     * questions and -1 elsewhere.
     */
    static final String QUESTIONS = "wt_q";        // [{id,p,o[],c,h}] — серверная правда
    /**
     * Enum constant name of the cheat source, or empty when there is none; CheatSource.parse turns
     * empty back into null.
     */
    static final String SOURCE = "wt_src";
    static final String NEEDED = "wt_needed";      // верных ответов для сдачи
    /**
     * Capped at the source's hint count and 0 without a source; 0 disables the clean-cheat pass.
     */
    static final String CHEAT_PASS = "wt_cheat_pass";
    static final String LINE = "wt_line";          // фраза итога
    /**
     * World tick of the verdict; STAMP_TICKS is measured from it.
     */
    static final String GRADED = "wt_graded";
    static final String RETRY_AT = "wt_retry_at";  // wall-clock ms
    /**
     * Count of completed Duties at the moment of failure; a retake opens once the count rises
     * above it.
     */
    static final String DUTY_MARK = "wt_duty";
    /**
     * Final score after penalties, shown by progress on a pass.
     */
    static final String SCORE = "wt_score";

    /**
     * Values of STATE; an absent STATE reads as empty, meaning no paper has been issued yet.
     */
    static final String OPEN = "open";
    static final String PASS = "pass";
    static final String FAIL = "fail";

    /** запас после видимого таймера: отправка в эти тики ещё не считается опозданием. */
    static final long GRACE_TICKS = 60L;
    /** пауза после вердикта, прежде чем шаг засчитан. */
    static final long STAMP_TICKS = 50L;

    /**
     * Only these parameter keys pass validate; any other key is reported as unknown.
     */
    private static final List<String> KEYS = Arrays.asList("bank", "pass", "tier", "count", "seconds",
            "retry_minutes", "cheats", "cheat_pass", "label");

    /**
     * Источник подглядывания: число подсказок и шанс быть замеченным за каждый ответ по ним.
     */
    public enum CheatSource {
        /**
         * Each constant gives a label, a maximum hint count and a per-hint catch chance; BYAKUGAN
         * hints up to 5 questions, each followed hint caught with chance 0.05.
         */
        BYAKUGAN("Byakugan", 5, 0.05,
                "Your Byakugan reads the papers around you. Marked answers are what you see; the proctors watch for wandering eyes."),
        SHARINGAN("Sharingan", 5, 0.05,
                "Your Sharingan copies the pencil strokes of the candidate ahead. Marked answers are what you copied."),
        INSECTS("Insects", 4, 0.08,
                "Your insects crawl the desks and bring back answers. Marked answers are theirs; keep them out of sight."),
        SENSOR("Sensing", 3, 0.10,
                "You sense which candidates write with calm chakra. Marked answers are theirs; don't stare."),
        CLONES("Clone", 4, 0.15,
                "A clone posing as a proctor walks the rows for you. Marked answers are what it saw; clones get noticed."),
        GENJUTSU("Genjutsu", 3, 0.12,
                "A light genjutsu lets you read your neighbour's paper. Marked answers are theirs; the proctors are trained to notice.");

        /**
         * Shown in the progress line, in the view's hint_label and in the clean-pass result line.
         */
        public final String label;
        /**
         * Upper bound on hinted questions and on the cheat_pass threshold.
         */
        public final int hints;
        /** Шанс быть замеченным на каждый ответ по подсказке. */
        public final double risk;
        /**
         * Appended to the paper's INTRO text when this source is active.
         */
        public final String intro;

        CheatSource(String label, int hints, double risk, String intro) {
            this.label = label;
            this.hints = hints;
            this.risk = risk;
            this.intro = intro;
        }

        /**
         * Expects the exact constant name as written by name(); valueOf is case-sensitive, so any
         * other spelling yields null, which callers treat as no cheat source.
         */
        @Nullable
        public static CheatSource parse(@Nullable String name) {
            if (name == null || name.isEmpty()) return null;
            try {
                return CheatSource.valueOf(name);
            } catch (IllegalArgumentException unknown) {
                return null;
            }
        }

        /**
         * Подбирает подглядывание по умениям игрока: первый подходящий источник по порядку.
         * Исключения подсистем глушатся.
         */
        @Nullable
        public static CheatSource detect(ServerPlayerEntity player) {
            // Checks run in a fixed precedence, so a player holding both a Hyuga and an Uchiha
            // unlock gets BYAKUGAN.
            if (any(player, "iceeramen:hyuga")) return BYAKUGAN;
            if (any(player, "iceeramen:uchiha", "iceeramen:sasuke_uchiha",
                    "iceeramen:itachi_uchiha", "iceeramen:uchiha_obito_branch",
                    "iceeramen:uchiha_kakashi_branch")) return SHARINGAN;
            if (any(player, "iceeramen:aburame", "iceeramen:shino_aburame")) return INSECTS;
            // Any sage definition's unlock gives SENSOR; a failure while listing definitions skips
            // straight to the clone check.
            try {
                for (SageModeSystem.Definition sage : SageModeSystem.definitions()) {
                    if (any(player, sage.getUnlockId())) return SENSOR;
                }
            } catch (RuntimeException ignored) { }
            if (any(player, "iceeramen:academy_clone_technique_unlock",
                    "iceeramen:naruto_uzumaki", "iceeramen:senju_wood_branch")) return CLONES;
            // Null means no cheat source, so the paper carries no hints.
            if (any(player, "iceeramen:kurenai_clan")) return GENJUTSU;
            return null;
        }

        /**
         * True on the first unlock the player holds; null ids are skipped and a failing lookup
         * counts as not held, so the loop moves on.
         */
        private static boolean any(ServerPlayerEntity player, String... unlocks) {
            for (String unlock : unlocks) {
                try {
                    if (unlock != null && ShinobiUnlockService.hasUnlock(player, unlock)) return true;
                } catch (RuntimeException ignored) { }
            }
            return false;
        }
    }

    /**
     * Итог проверки листа.
     */
    public static final class Graded {
        /**
         * Number of questions on the sheet, whether answered or not.
         */
        public final int total;
        /** верных ответов (включая списанные). */
        public final int correct;
        /** ответов, совпавших с подсказкой. */
        public final int followed;
        /** сколько раз подглядку заметили (−2 балла каждый). */
        public final int caught;
        /** итоговый балл: correct − 2×caught, не ниже 0. */
        public final int score;
        public final int needed;
        /** чистое подглядывание: cheatPass > 0, не меньше cheatPass ответов по подсказкам и ни один не замечен. */
        public final boolean clean;
        /**
         * False whenever the sheet timed out or was incomplete, regardless of score.
         */
        public final boolean passed;
        public final boolean timedOut;
        /**
         * True when the answer array was null or its length differed from the question count.
         */
        public final boolean incomplete;

        Graded(int total, int correct, int followed, int caught, int score, int needed, boolean clean,
               boolean passed, boolean timedOut, boolean incomplete) {
            this.total = total;
            this.correct = correct;
            this.followed = followed;
            this.caught = caught;
            this.score = score;
            this.needed = needed;
            this.clean = clean;
            this.passed = passed;
            this.timedOut = timedOut;
            this.incomplete = incomplete;
        }
    }

    @Override
    public List<String> validate(JsonObject params) {
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            if (!KEYS.contains(entry.getKey())) {
                problems.add("unknown key " + entry.getKey() + " (allowed: " + KEYS + ")");
            }
        }
        // A non-primitive bank makes text return null, which fails the pattern check.
        String bank = text(params, "bank", "auto");
        if (bank == null || !bank.matches("[a-z0-9_]+")) {
            problems.add("bank must be \"auto\" or a bank id");
        } else if (!"auto".equals(bank) && ExamQuestionBanks.get(bank) == null) {
            problems.add("no question bank " + bank + " (data/iceeramen/chronicle/exams/"
                    + bank + ".json: " + ExamQuestionBanks.problem(bank) + ")");
        } else if ("auto".equals(bank) && ExamQuestionBanks.get("leaf") == null) {
            problems.add("bank auto needs the fallback bank leaf");
        }
        // range checks only keys that are present; 50 passes for pass, 50.5 and 0 are rejected.
        range(params, "pass", 1, 100, problems);
        range(params, "count", 1, 16, problems);
        range(params, "seconds", 15, 60 * 15, problems);
        range(params, "retry_minutes", 0, 60 * 24, problems);
        range(params, "cheat_pass", 0, 16, problems);
        String tier = text(params, "tier", "auto");
        if (tier == null || !tier.matches("auto|academy|chunin|mixed")) {
            problems.add("tier must be auto, academy, chunin or mixed");
        }
        // Only a JSON boolean is accepted; begin reads this value with getAsBoolean.
        if (params.has("cheats")
                && (!params.get("cheats").isJsonPrimitive()
                || !params.get("cheats").getAsJsonPrimitive().isBoolean())) {
            problems.add("cheats must be true or false");
        }
        // The fallback x lets an absent label pass; a non-primitive label yields null and is
        // rejected.
        String label = text(params, "label", "x");
        if (label == null || label.length() > 60) {
            problems.add("label must be text of at most 60 characters");
        }
        return problems;
    }

    @Override
    @Nullable
    public String tick(ChronicleHooks.Context context) {
        CompoundNBT data = context.data;
        // Runs before the state checks, so the proctor is kept up even between attempts.
        upkeepProctor(context); // проктор: спавн или поворот к игроку
        String state = data.func_74779_i(STATE);
        long now = context.now();
        // Empty state means no paper yet; if begin finds no bank it leaves the state empty, so the
        // next tick tries again.
        if (state.isEmpty()) {
            begin(context, 1);
            return null;
        }
        if (OPEN.equals(state)) {
            // Время вышло — лист сдаётся пустым, попытка провалена.
            if (now > data.func_74763_f(DEADLINE)) {
                // timedOut is true, so grade discards answers and the attempt fails.
                grade(context.player, context.mission, context.step, data, new int[0], true);
            }
            return null;
        }
        if (PASS.equals(state)) {
            return now - data.func_74763_f(GRADED) >= STAMP_TICKS ? "+" : null;
        }
        // A retake needs both the verdict pause and retakeReady; TRY+1 changes the seed, so the
        // new paper differs.
        if (FAIL.equals(state)
                && now - data.func_74763_f(GRADED) >= STAMP_TICKS
                && retakeReady(context.player, data)) {
            begin(context, data.func_74762_e(TRY) + 1);
        }
        return null;
    }

    @Override
    public boolean interact(ChronicleHooks.Context context, Entity target) {
        if (!ChronicleHookAccess.isSessionActor(context, target)) return false;
        CompoundNBT data = context.data;
        String state = data.func_74779_i(STATE);
        if (OPEN.equals(state)) {
            // Повторная выдача листа: nonce растёт, снимок уходит клиенту.
            data.func_74768_a(NONCE, data.func_74762_e(NONCE) + 1);
            push(context.player);
        } else if (FAIL.equals(state)) {
            // Напоминание о пересдаче над хотбаром.
            context.player.func_146105_b(new StringTextComponent(retakeLine(context.player, data))
                    .func_240699_a_(TextFormatting.YELLOW), true);
        }
        return true;
    }

    @Override
    public long timer(ChronicleHooks.Context context) {
        if (!OPEN.equals(context.data.func_74779_i(STATE))) return -1;
        // Запас GRACE_TICKS в таймере не показывается.
        return Math.max(0L, context.data.func_74763_f(DEADLINE) - GRACE_TICKS - context.now());
    }

    @Override
    public String timerStyle() {
        return "seconds";
    }

    @Override
    @Nullable
    public String progress(ChronicleHooks.Context context) {
        CompoundNBT data = context.data;
        String state = data.func_74779_i(STATE);
        if (OPEN.equals(state)) {
            CheatSource source = CheatSource.parse(data.func_74779_i(SOURCE));
            return "Time left: {time}" + (source == null ? "" : " · " + source.label + " hints");
        }
        if (PASS.equals(state)) {
            return "Passed: " + data.func_74762_e(SCORE) + " / " + data.func_150295_c(QUESTIONS, 10).size();
        }
        if (FAIL.equals(state)) return retakeLine(context.player, data);
        return null;
    }

    @Override
    public void autopilot(ChronicleHooks.Context context) {
        CompoundNBT data = context.data;
        // Через 40 тиков после выдачи автопилот сдаёт лист с верными ответами.
        if (OPEN.equals(data.func_74779_i(STATE))
                && context.now() - data.func_74763_f(OPENED) >= 40L) {
            grade(context.player, context.mission, context.step, data, correctAnswers(data), false);
        }
    }

    @Override
    public void end(ChronicleHooks.Context context) {
        context.scratch.remove("proctor");
    }

    // --- вход ответов c клиента ----------------------------------------

    /**
     * Приём ответов c клиента. {@code true} — активен шаг written_test (уже оценённому листу
     * лишь заново отправляется вид). {@code false} — активного теста нет.
     */
    public static boolean onSubmit(ServerPlayerEntity player, int[] answers) {
        if (player == null) return false;
        ChronicleMission.Step step = ChronicleHookAccess.activeHookStep(player, ID);
        CompoundNBT data = step == null ? null : ChronicleHookAccess.activeStepData(player);
        if (data == null || data.func_74779_i(STATE).isEmpty()) return false;
        if (!OPEN.equals(data.func_74779_i(STATE))) {
            push(player); // лист уже оценён — отправляем текущий вид
            return true;
        }
        // mission may be null here; grade then uses the exam flag prefix and the short retry
        // default.
        ChronicleMission mission = ChronicleRegistry.mission(step.mission);
        // Compared against world game time, so a submit within GRACE_TICKS after the visible timer
        // ends is still on time.
        boolean late = player.field_70170_p.func_82737_E() > data.func_74763_f(DEADLINE);
        // A late submit is graded as timed out and its answers are ignored.
        grade(player, mission, step, data, answers == null ? new int[0] : answers, late);
        return true;
    }

    // --- view ----------------------------------------------------------

    public static void decorate(CompoundNBT out, ServerPlayerEntity player) {
        try {
            ChronicleMission.Step step = ChronicleHookAccess.activeHookStep(player, ID);
            CompoundNBT data = step == null ? null : ChronicleHookAccess.activeStepData(player);
            if (data == null || data.func_74779_i(STATE).isEmpty()) return; // тест ещё не начат
            out.func_218657_a(VIEW, view(player, step, data));
        } catch (RuntimeException failure) {
            // Сбой вида только логируется, экзамен идёт дальше.
            IceeramenMod.LOGGER.warn("Chronicle written test view failed for {}: {}",
                    player.func_195047_I_(), failure.toString());
        }
    }

    // --- старт попытки -------------------------------------------------

    private void begin(ChronicleHooks.Context context, int attempt) {
        JsonObject p = context.params;
        boolean exam = context.mission.kind == ChronicleArc.Kind.EXAM;
        ExamQuestionBanks.Bank bank = bankFor(context.player, text(p, "bank", "auto"));
        if (bank == null) {
            context.player.func_146105_b(new StringTextComponent(
                    "The written test has no question bank; tell the developer ("
                            + context.mission.id + "." + context.step.id + ").")
                    .func_240699_a_(TextFormatting.RED), false);
            return;
        }
        String tier = text(p, "tier", "auto");
        // auto resolves to chunin on EXAM-kind missions and academy otherwise.
        if ("auto".equals(tier)) tier = exam ? "chunin" : "academy";
        // count, seconds and pass default to the bank's own values when the parameter is absent or
        // unreadable.
        int count = integer(p, "count", bank.questionCount);
        int seconds = integer(p, "seconds", bank.seconds);
        int passPercent = integer(p, "pass", bank.passPercent());

        // Mixes player UUID, mission, step, the chronicle attempt and this paper attempt, so
        // identical inputs rebuild the same paper and a retake gets a different one.
        long seed = seed(context.player.func_110124_au(), context.mission.id, context.step.id,
                ChronicleHookAccess.activeAttempt(context.player), attempt);
        List<ExamQuestionBanks.Picked> paper = ExamQuestionBanks.pick(bank, tier, count, seed);

        // Hints are disabled only by an explicit cheats false; absent or true lets detect choose a
        // source.
        CheatSource source = p.has("cheats") && !p.get("cheats").getAsBoolean()
                ? null : CheatSource.detect(context.player);
        // Hint slots are markers only; the loop below stores the real correct index for each
        // marked question.
        int[] hints = hints(paper.size(), source, seed);

        CompoundNBT data = context.data;
        ListNBT questions = new ListNBT();
        for (int i = 0; i < paper.size(); i++) {
            ExamQuestionBanks.Picked q = paper.get(i);
            CompoundNBT entry = new CompoundNBT();
            entry.func_74778_a("id", q.id);
            entry.func_74778_a("p", q.prompt);
            ListNBT options = new ListNBT();
            for (String option : q.options) options.add(StringNBT.func_229705_a_(option));
            entry.func_218657_a("o", options);
            entry.func_74768_a("c", q.correct);
            // A hint therefore always names the correct option.
            entry.func_74768_a("h", hints[i] >= 0 ? q.correct : -1);
            questions.add(entry);
        }
        data.func_74778_a(STATE, OPEN);
        data.func_74768_a(TRY, attempt);
        data.func_74772_a(SEED, seed);
        data.func_74778_a(BANK, bank.village);
        data.func_74778_a(TITLE, bank.title);
        data.func_74778_a(INTRO, (bank.flavour.isEmpty() ? "" : bank.flavour + " ")
                + (source == null ? "" : source.intro));
        data.func_218657_a(QUESTIONS, questions);
        data.func_74778_a(SOURCE, source == null ? "" : source.name());
        // With pass 60 and 10 questions, needed is 6.
        data.func_74768_a(NEEDED, needed(passPercent, paper.size()));
        // cheat_pass defaults to 3 and is capped at the source's hints: SENSOR with cheat_pass 5
        // stores 3.
        data.func_74768_a(CHEAT_PASS, source == null ? 0
                : Math.min(integer(p, "cheat_pass", 3), source.hints));
        data.func_74772_a(OPENED, context.now());
        // seconds are converted at 20 ticks each: 90 seconds gives opened + 1800 + 60.
        data.func_74772_a(DEADLINE, context.now() + seconds * 20L + GRACE_TICKS);
        // The nonce keeps counting across attempts and is never reset.
        data.func_74768_a(NONCE, data.func_74762_e(NONCE) + 1);
        // Clearing the last verdict line and retry time keeps the old result off the new paper;
        // DUTY_MARK is overwritten at the next failure.
        data.func_82580_o(LINE);
        data.func_82580_o(RETRY_AT);
        context.player.func_146105_b(new StringTextComponent(
                (attempt > 1 ? "Retake: " : "") + "The proctor hands out the papers: " + paper.size()
                        + " questions, " + seconds + " seconds. " + data.func_74762_e(NEEDED)
                        + " correct to pass.")
                .func_240699_a_(TextFormatting.GOLD), false);
        push(context.player);
    }

    // --- проверка ------------------------------------------------------

    private static void grade(ServerPlayerEntity player, @Nullable ChronicleMission mission,
                              ChronicleMission.Step step, CompoundNBT data, int[] answers, boolean timedOut) {
        ListNBT questions = data.func_150295_c(QUESTIONS, 10);
        int[] correct = new int[questions.size()];
        int[] hints = new int[questions.size()];
        for (int i = 0; i < questions.size(); i++) {
            correct[i] = questions.func_150305_b(i).func_74762_e("c");
            hints[i] = questions.func_150305_b(i).func_74762_e("h");
        }
        CheatSource source = CheatSource.parse(data.func_74779_i(SOURCE));
        // A timed-out sheet passes an empty answer array, so it is also marked incomplete with
        // score 0.
        Graded graded = grade(correct, hints, source == null ? 0 : source.risk,
                timedOut ? new int[0] : answers, data.func_74763_f(SEED),
                data.func_74762_e(NEEDED), data.func_74762_e(CHEAT_PASS), timedOut);

        long now = player.field_70170_p.func_82737_E();
        data.func_74778_a(STATE, graded.passed ? PASS : FAIL);
        data.func_74772_a(GRADED, now);
        data.func_74768_a(SCORE, graded.score);
        String line = resultLine(graded, source);
        data.func_74778_a(LINE, line);
        if (!graded.passed) {
            // Пересдача — по таймеру или после следующей Duty.
            data.func_74772_a(RETRY_AT, System.currentTimeMillis()
                    + retryMinutes(mission, step) * 60_000L);
            data.func_74768_a(DUTY_MARK, ChronicleHookAccess.dutiesSince(player));
        }
        // Флаги итога списывания.
        String prefix = mission == null ? "exam" : mission.id.toLowerCase(Locale.ROOT);
        if (graded.clean) {
            ChronicleHookAccess.setFlag(player, prefix + ".written.clean_cheat", true);
        }
        if (graded.caught > 0) {
            ChronicleHookAccess.setFlag(player, prefix + ".written.caught", true);
        }
        player.func_146105_b(new StringTextComponent(line).func_240699_a_(
                graded.passed ? TextFormatting.GREEN : TextFormatting.RED), false);
        if (!graded.passed) {
            player.func_146105_b(new StringTextComponent(retakeLine(player, data))
                    .func_240699_a_(TextFormatting.YELLOW), false);
        }
        push(player);
    }

    // --- чистые правила (без сервера) ----------------------------------

    /**
     * Проверяет ответы. Каждый ответ по подсказке замечается с шансом {@code risk} (−2 балла),
     * порядок бросков задаёт {@code seed}. Неполный лист обнуляет счёт. Чистое подглядывание
     * (не меньше {@code cheatPass} ответов по подсказкам, ни один не замечен) засчитывает сдачу.
     */
    public static Graded grade(int[] correct, int[] hints, double risk, int[] answers,
                               long seed, int needed, int cheatPass, boolean timedOut) {
        int total = correct.length;
        int right = 0;
        int followed = 0;
        int caught = 0;
        Random spot = new Random(seed * 31L + 7L);
        for (int i = 0; i < total; i++) {
            int answer = answers != null && i < answers.length ? answers[i] : -1;
            if (answer >= 0 && answer == correct[i]) right++;
            if (hints != null && i < hints.length && hints[i] >= 0 && answer == hints[i]) {
                followed++;
                if (spot.nextDouble() < risk) caught++;
            }
        }
        // The array must match the question count exactly; a longer array is incomplete too.
        boolean complete = answers != null && answers.length == total;
        if (!complete) {
            right = 0;
            followed = 0;
            caught = 0;
        }
        // right 7 with caught 2 gives score 3; the floor keeps it at 0 or above.
        int score = Math.max(0, right - 2 * caught);
        boolean clean = cheatPass > 0 && followed >= cheatPass && caught == 0;
        // A clean cheat passes even below needed, but nothing passes once timed out or incomplete.
        boolean passed = !timedOut && complete && (score >= needed || clean);
        return new Graded(total, right, followed, caught, score, needed, clean, passed, timedOut, !complete);
    }

    /** Верных ответов для сдачи: percent% от total с округлением вверх, минимум 1. */
    public static int needed(int percent, int total) {
        // The small epsilon keeps a product that should be whole from rounding up: 75% of 8 is 6,
        // 70% of 3 is 2.1 giving 3; with total 0 it still returns 1.
        return Math.max(1, (int) Math.ceil(percent * total / 100.0 - 1e-9));
    }

    /**
     * Случайные слоты подсказок (не больше source.hints); −1 — вопрос без подсказки.
     */
    static int[] hints(int total, @Nullable CheatSource source, long seed) {
        // Shuffles question indexes with a Random derived from the seed and marks the first
        // min(hints, total) with 1; SENSOR on 3 questions marks all three.
        int[] out = new int[total];
        java.util.Arrays.fill(out, -1);
        if (source == null || total == 0) return out;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < total; i++) order.add(i);
        Collections.shuffle(order, new Random(seed ^ 0x9e3779b97f4a7c15L));
        for (int i = 0; i < Math.min(source.hints, total); i++) out[order.get(i)] = 1;
        return out;
    }

    /** Сид попытки; от него зависят вопросы, подсказки и броски проверки. */
    static long seed(UUID player, String mission, String step, int attempt, int paper) {
        // Long arithmetic wraps on overflow, which is harmless here; String.hashCode is fixed by
        // the language, so the seed is stable across runs.
        long seed = player.getMostSignificantBits() ^ (player.getLeastSignificantBits() * 31L);
        seed = seed * 1_000_003L + mission.hashCode();
        seed = seed * 1_000_003L + step.hashCode();
        seed = seed * 1_000_003L + attempt;
        return seed * 1_000_003L + paper;
    }

    /** Фраза итога — попадает в чат и в вид листа. */
    static String resultLine(Graded graded, @Nullable CheatSource source) {
        // Timeout is tested first because a timed-out sheet is also incomplete.
        if (graded.timedOut) return "Time ran out: the proctor collects the paper. Failed.";
        if (graded.incomplete) return "The paper came back incomplete. Failed.";
        String score = "Score " + graded.score + " of " + graded.total
                + " (" + graded.needed + " to pass)";
        String caught = graded.caught == 0 ? ""
                : " Caught cheating " + (graded.caught == 1 ? "once" : graded.caught + " times")
                + ": -" + (2 * graded.caught) + ".";
        // This branch is reached only when the score alone would fail, and since caught is 0
        // there, no penalty text is needed.
        if (graded.passed && graded.score < graded.needed && graded.clean) {
            return score + ". Your " + (source == null ? "cheating" : source.label)
                    + " went unseen: gathering information without being caught was the real test. Passed.";
        }
        return score + "." + caught + (graded.passed ? " Passed." : " Failed.");
    }

    /** Верные ответы всего листа (для автопилота). */
    private static int[] correctAnswers(CompoundNBT data) {
        // Each question's stored correct index, in paper order, forming a complete answer array.
        ListNBT questions = data.func_150295_c(QUESTIONS, 10);
        int[] answers = new int[questions.size()];
        for (int i = 0; i < answers.length; i++) answers[i] = questions.func_150305_b(i).func_74762_e("c");
        return answers;
    }

    private static boolean retakeReady(ServerPlayerEntity player, CompoundNBT data) {
        // Either the real-time pause has elapsed or a Duty was completed after the failure; an
        // absent RETRY_AT reads as 0, which counts as ready.
        return System.currentTimeMillis() >= data.func_74763_f(RETRY_AT)
                || ChronicleHookAccess.dutiesSince(player) > data.func_74762_e(DUTY_MARK);
    }

    private static String retakeLine(ServerPlayerEntity player, CompoundNBT data) {
        if (retakeReady(player, data)) return "Retake ready: the proctor is waiting";
        // Rounds up to whole minutes: 61 seconds left gives (61000+59999)/60000 = 2; the result is
        // never below 1.
        long minutes = Math.max(1, (data.func_74763_f(RETRY_AT) - System.currentTimeMillis() + 59_999L) / 60_000L);
        return "Retake in " + minutes + " min, or after one Duty";
    }

    private static long retryMinutes(@Nullable ChronicleMission mission, ChronicleMission.Step step) {
        // Reads the step's own params; defaults to 60 minutes for EXAM missions and 2 otherwise,
        // and negative values clamp to 0.
        int fallback = mission != null && mission.kind == ChronicleArc.Kind.EXAM ? 60 : 2;
        return Math.max(0, integer(step.params, "retry_minutes", fallback));
    }

    @Nullable
    static ExamQuestionBanks.Bank bankFor(ServerPlayerEntity player, String bank) {
        if (!"auto".equals(bank)) return ExamQuestionBanks.get(bank);
        String village = ChronicleHookAccess.village(player);
        ExamQuestionBanks.Bank own = village == null ? null : ExamQuestionBanks.get(village);
        return own != null ? own : ExamQuestionBanks.get("leaf");
    }

    /**
     * Builds the client sheet; the session string joins mission, step, chronicle attempt and TRY,
     * so each paper has its own session.
     */
    private static CompoundNBT view(ServerPlayerEntity player, ChronicleMission.Step step, CompoundNBT data) {
        CompoundNBT view = new CompoundNBT();
        ChronicleMission mission = ChronicleRegistry.mission(step.mission);
        view.func_74778_a("session", step.mission + "." + step.id
                + "." + ChronicleHookAccess.activeAttempt(player) + "." + data.func_74762_e(TRY));
        view.func_74768_a("nonce", data.func_74762_e(NONCE));
        view.func_74778_a("state", data.func_74779_i(STATE));
        boolean exam = mission != null && mission.kind == ChronicleArc.Kind.EXAM;
        String label = step.params == null ? null : text(step.params, "label", null);
        view.func_74778_a("label", label != null ? label
                : exam ? "CHUNIN EXAMS · FIRST TEST" : "ACADEMY · WRITTEN TEST");
        view.func_74778_a("title", data.func_74779_i(TITLE));
        view.func_74778_a("intro", data.func_74779_i(INTRO));
        long left = Math.max(0L, data.func_74763_f(DEADLINE) - GRACE_TICKS - player.field_70170_p.func_82737_E());
        // Remaining ticks are rounded up to seconds: 21 ticks left shows 2.
        view.func_74768_a("seconds", (int) Math.ceil(left / 20.0));
        CheatSource source = CheatSource.parse(data.func_74779_i(SOURCE));
        view.func_74778_a("hint_label", source == null ? "" : source.label);
        ListNBT questions = new ListNBT();
        // Each stored question is passed through shownQuestion, so the correct index c never
        // leaves the server.
        for (int i = 0; i < data.func_150295_c(QUESTIONS, 10).size(); i++) {
            questions.add(shownQuestion(data.func_150295_c(QUESTIONS, 10).func_150305_b(i)));
        }
        view.func_218657_a("questions", questions);
        view.func_74778_a("line", data.func_74779_i(LINE));
        return view;
    }

    /**
     * Срез вопроса для клиента — без поля {@code c}. {@code h} — подсказка (верный вариант)
     * или −1.
     */
    static CompoundNBT shownQuestion(CompoundNBT stored) {
        CompoundNBT shown = new CompoundNBT();
        shown.func_74778_a("p", stored.func_74779_i("p"));
        shown.func_218657_a("o", stored.func_150295_c("o", 8).func_74737_b());
        shown.func_74768_a("h", stored.func_74764_b("h") ? stored.func_74762_e("h") : -1);
        return shown;
    }

    /**
     * Держит проктора у точки шага: спавнит его заново, если его нет или он мёртв, иначе
     * поворачивает к игроку.
     */
    private void upkeepProctor(ChronicleHooks.Context context) {
        ChronicleMission.Actor actor = context.step.actor;
        ChronicleSites.Point point = context.point;
        if (actor == null || point == null
                || !(context.player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) context.player.field_70170_p;
        Object id = context.scratch.get("proctor");
        Entity proctor = id instanceof UUID ? world.func_217461_a((UUID) id) : null;
        if (proctor == null || !proctor.func_70089_S()) {
            ShinobiNpcEntity.CustomEntity spawned = ChronicleHookAccess.spawnContact(context, actor,
                    new BlockPos(point.x, point.y, point.z), ProgressionSystem.getLevel(context.player));
            if (spawned != null) context.scratch.put("proctor", spawned.func_110124_au());
            return;
        }
        if (proctor instanceof ShinobiNpcEntity.CustomEntity) {
            ChronicleHookAccess.face((ShinobiNpcEntity.CustomEntity) proctor, context.player);
        }
    }

    /**
     * Sends a fresh menu snapshot; if sending throws, the change is reported through
     * ChronicleHookAccess.changed instead.
     */
    private static void push(ServerPlayerEntity player) {
        try {
            IceeMenuNetwork.sendSnapshot(player, false);
        } catch (RuntimeException failure) {
            ChronicleHookAccess.changed(player, "Chronicle written test");
        }
    }

    @Nullable
    static String text(JsonObject params, String key, @Nullable String fallback) {
        JsonElement value = params == null ? null : params.get(key);
        if (value == null || value.isJsonNull()) return fallback;
        return value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /**
     * Null params, a missing key or a non-primitive value gives the fallback, as does a primitive
     * that cannot be read as an int.
     */
    static int integer(JsonObject params, String key, int fallback) {
        JsonElement value = params == null ? null : params.get(key);
        if (value == null || !value.isJsonPrimitive()) return fallback;
        try {
            return value.getAsInt();
        } catch (RuntimeException invalid) {
            return fallback;
        }
    }

    /**
     * Present values must be JSON numbers with no fractional part inside the bounds: count 16
     * passes, while 17, 2.5 and the string "5" are reported.
     */
    private static void range(JsonObject params, String key, int min, int max, List<String> problems) {
        if (!params.has(key)) return;
        JsonElement value = params.get(key);
        boolean ok = value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
        if (ok) {
            double number = value.getAsDouble();
            ok = number == Math.rint(number) && number >= min && number <= max;
        }
        if (!ok) problems.add(key + " must be a whole number " + min + "-" + max);
    }
}
