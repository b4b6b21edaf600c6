/*
 * Runs a multiple-choice exam on a scroll screen and moves it through three phases: answering,
 * waiting for a grade, and showing the result. Each frame, renderCanvas first calls watch, which
 * advances the phase when the timer runs out, when the subclass's grade() returns nonzero, or when
 * grading has waited too long. It then draws the header, the question grid, and either the answer
 * controls or the verdict card. The option buttons write into a single answers array, which is
 * copied out to submitAnswers once on hand-in. Subclasses supply submission, the grading poll, the
 * result lines and optional hints.
 */
package net.mcreator.iceeramen.gui.scroll.exam;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Arrays;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A multiple-choice exam paper drawn on a scroll, with an optional timer.
 * Subclasses hand the answers in and report the grade.
 */
@OnlyIn(Dist.CLIENT)
public abstract class ExamPaperScreen extends ScrollScreen {

    /**
     * The scroll body's rectangle; the rollers, header, paper surface and bottom buttons are all
     * placed relative to it.
     */
    private static final int X = 40, Y = 26, W = 880, H = 488;
    /**
     * How long GRADING waits for grade() to become nonzero before watch gives up and shows the
     * no-answer line.
     */
    private static final long GRADE_TIMEOUT_MS = 8000;

    /**
     * Button style for the chosen option of a question; unchosen options are drawn with QUIET.
     */
    private static final ScrollWidgets.Style INKED = new ScrollWidgets.Style(
            0xFF4A3B2A, 0xFF2A2118, 0xFF16110C, 0xFF0E0A06, 0xFFFBF3E4);

    /** One multiple-choice question; {@link #options} holds the choices. */
    public static final class Question {
        final String prompt;
        final String[] options;
        public Question(String prompt, String... options) {
            this.prompt = prompt;
            this.options = options;
        }
    }

    /**
     * Phases only move forward: ANSWER goes to GRADING on hand-in or to RESULT on timeout, and
     * GRADING goes to RESULT on a grade or on GRADE_TIMEOUT_MS.
     */
    private enum Phase { ANSWER, GRADING, RESULT }

    private final Screen previous;
    private final String label, heading, instructions;
    private final Question[] questions;
    /**
     * answers[i] is the index of the option chosen for questions[i], or -1 until one is clicked.
     */
    private final int[] answers;
    private final int timerSeconds;
    private final long startedAt;
    private final long expiresAt;

    private Phase phase = Phase.ANSWER;
    /**
     * Time of the last phase change; it drives the grading timeout and the stamp's pop-in
     * animation.
     */
    private long phaseAt;
    private boolean passed;
    /**
     * Also acts as a marker: verdict treats a line starting with "No answer" as "no grade arrived"
     * and draws no stamp.
     */
    private String resultLine = "";

    protected ExamPaperScreen(Screen previous, String label, String heading,
                              String instructions, Question[] questions, int timerSeconds) {
        super(new StringTextComponent(heading));
        this.previous = previous;
        this.label = label;
        this.heading = heading;
        this.instructions = instructions;
        this.questions = questions;
        this.answers = new int[questions.length];
        java.util.Arrays.fill(answers, -1);
        this.timerSeconds = timerSeconds;
        this.startedAt = System.currentTimeMillis();
        // The 1000L keeps the product in long arithmetic; for example, 90 seconds gives startedAt
        // + 90000.
        this.expiresAt = timerSeconds > 0 ? startedAt + timerSeconds * 1000L : Long.MAX_VALUE;
    }

    /** Hands in a copy of the candidate's answers. */
    protected abstract void submitAnswers(int[] answers);

    /** Poll the proctor's grade: >0 passed, <0 failed, 0 still grading. */
    protected abstract int grade();

    /** The result line shown for a passed exam. */
    protected abstract String passLine();

    /** The result line shown for a failed exam. */
    protected abstract String failLine();

    /** Index of the option to mark with the hint label, or -1 for none. */
    protected int hintFor(int question) { return -1; }

    /** Text drawn under the hinted option. */
    protected String hintLabel() { return ""; }

    @Override
    public boolean func_231177_au__() { return false; }

    protected int remainingSeconds() {
        if (timerSeconds <= 0) return Integer.MAX_VALUE;
        // Rounds up, so 1.2 s left shows 2 and 0.3 s shows 1; after the deadline the negative
        // value is clamped to 0. Untimed exams return Integer.MAX_VALUE, so every "> 0" check
        // passes.
        return Math.max(0, (int) Math.ceil((expiresAt - System.currentTimeMillis()) / 1000.0));
    }

    private boolean allAnswered() {
        // Returns true for an exam with no questions.
        for (int a : answers) if (a < 0) return false;
        return true;
    }

    @Override
    protected void onBack() {
        // Back does nothing while GRADING; in ANSWER or RESULT it returns to the previous screen.
        if (phase != Phase.GRADING) closeToPrevious();
    }

    private void closeToPrevious() {
        if (this.field_230706_i_ != null) this.field_230706_i_.func_147108_a(previous);
    }

    private void submit() {
        // Repeats the hand-in button's enable check, so nothing is submitted with blanks or after
        // the deadline.
        if (!allAnswered() || remainingSeconds() <= 0) return;
        // The subclass gets a copy, so later option clicks cannot change what was handed in.
        submitAnswers(answers.clone());
        phase = Phase.GRADING;
        phaseAt = System.currentTimeMillis();
    }

    private void watch() {
        long now = System.currentTimeMillis();
        if (phase == Phase.ANSWER) {
            // Time running out while answering is a fail, and it skips grading entirely.
            if (timerSeconds > 0 && remainingSeconds() <= 0)
                result(false, "Time ran out. The proctor collects the papers.");
            return;
        }
        if (phase == Phase.GRADING) {
            int g = grade();
            if (g != 0) {
                result(g > 0, g > 0 ? passLine() : failLine());
            } else if (now - phaseAt > GRADE_TIMEOUT_MS) {
                // This bypasses result(), so passed keeps its default false, and resultLine
                // carries the "No answer" prefix that verdict checks.
                phase = Phase.RESULT;
                phaseAt = now;
                resultLine = "No answer from the proctor. The reason is in chat.";
            }
        }
    }

    private void result(boolean pass, String line) {
        phase = Phase.RESULT;
        phaseAt = System.currentTimeMillis();
        passed = pass;
        resultLine = line;
    }

    @Override
    protected void renderCanvas(ScrollUi ui) {
        MatrixStack ms = ui.ms;
        // Runs before any drawing, so this frame already reflects a phase change.
        watch();

        ScrollKit.roller(ms, X - 10, Y - 12, W + 20);
        ScrollKit.roller(ms, X - 10, Y + H - 4, W + 20);
        ScrollDraw.fill(ms, X + 3, Y + 3, W, H, 0x40281408);
        ScrollKit.scrollBody(ms, X, Y, W, H);

        int x = X + 34, w = W - 68, y = Y + 18;
        ScrollText.draw(ms, ScrollText.Face.LABEL, label, x, y, 0xFFA82E24);
        ScrollText.draw(ms, ScrollText.Face.TITLE, heading, x, y + 13, 0xFF2A2118);
        // The width is reduced by 200 to leave the right side free for the stamp and the incense
        // timer.
        ScrollText.drawFit(ms, ScrollText.Face.BODY, instructions, x, y + 40, w - 200, 0xFF4A3B2A);

        int stampW = ScrollText.width(ScrollText.Face.LABEL, "PROCTOR") + 10;
        ScrollKit.stamp(ms, x + w - stampW, y + 2, "PROCTOR", 0xFF7A1C16);
        if (timerSeconds > 0) incense(ms, x + w - stampW - 46, y - 4, ui.now);

        // The paper surface holding the questions.
        int sy = y + 56, sh = 470 - sy;
        // With Y = 26, sy = 100 and sh = 370.
        ScrollKit.washi(ms, x, sy, w, sh);
        ScrollDraw.frame(ms, x, sy, w, sh, 1, ScrollPalette.PAPER_LINE);
        ScrollDraw.vline(ms, x + 34, sy + 2, sh - 4, ScrollPalette.withAlpha(0xFFA82E24, 0x70));

        // Long papers split into two columns so every question is visible at once.
        int cols = questions.length > 6 ? 2 : 1;
        // Ceiling division: 9 questions in 2 columns gives perCol 5, so questions 1 to 5 fill the
        // left column and 6 to 9 the right.
        int perCol = (questions.length + cols - 1) / cols;
        int colW = (w - 20 - (cols - 1) * 16) / cols;
        // Rows are capped at 62 pixels: 5 rows get (370 - 16) / 5 = 70, which caps to 62, while 6
        // rows get 59.
        int rowH = Math.min(62, (sh - 16) / perCol);
        for (int i = 0; i < questions.length; i++) {
            // i / perCol selects the column and i % perCol the row within it.
            int cx = x + 10 + (i / perCol) * (colW + 16);
            int ry = sy + 8 + (i % perCol) * rowH;
            question(ui, i, cx, ry, colW, rowH);
        }

        int by = Y + H - 38;
        if (phase == Phase.ANSWER) {
            if (ScrollWidgets.button(ui, "exam.close", x, by, 110, 24,
                    ScrollWidgets.QUIET, "CLOSE", 0)) closeToPrevious();

            int answered = 0;
            for (int a : answers) answered += a >= 0 ? 1 : 0;
            ScrollText.drawCentered(ms, ScrollText.Face.LABEL, answered + " / " + questions.length
                    + " ANSWERED", x + w / 2, by + 7,
                    answered == questions.length ? 0xFF3E7B4A : 0xFF6E5B42);

            // Submitting needs every question answered and time left; otherwise the button is
            // drawn with different flags.
            boolean can = allAnswered() && remainingSeconds() > 0;
            if (ScrollWidgets.button(ui, "exam.submit", x + w - 150, by, 150, 24,
                    ScrollWidgets.SEAL, "HAND IN THE PAPER", can ? 0 : 2)) submit();
        } else {
            // Both GRADING and RESULT replace the controls with the verdict card.
            verdict(ui, x, sy, w, sh, by);
        }
    }

    private void question(ScrollUi ui, int i, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        Question q = questions[i];
        boolean done = answers[i] >= 0;
        ScrollDraw.disc(ms, x + 10, y + 10, 10, done ? 0xFF3E7B4A : 0xFF2A2118);
        ScrollText.drawCentered(ms, ScrollText.Face.LABEL, String.valueOf(i + 1),
                x + 10, y + 5, 0xFFFBF3E4);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, q.prompt, x + 28, y + 6, w - 32, 0xFF2A2118);

        // Options share the row evenly with 6-pixel gaps; for example, colW 388 with 4 options
        // gives (388 - 28 - 18) / 4 = 85.
        int ow = (w - 28 - (q.options.length - 1) * 6) / q.options.length;
        for (int o = 0; o < q.options.length; o++) {
            boolean on = answers[i] == o;
            // Checked per option, so clicks are refused once time is up or the paper is handed in.
            boolean open = phase == Phase.ANSWER && remainingSeconds() > 0;
            if (ScrollWidgets.button(ui, "exam.q" + i + ".o" + o, x + 28 + o * (ow + 6), y + 20,
                    ow, 20, on ? INKED : ScrollWidgets.QUIET, q.options[o],
                    (open ? 0 : 2) | (on ? 1 : 0) | 8)) {
                // Clicking another option replaces the answer; there is no way to return a
                // question to -1.
                answers[i] = o;
            }
        }
        // Hint label under the option returned by hintFor, when the row has room.
        int hint = hintFor(i);
        // The hint is drawn only for a valid option index and a row at least 52 pixels tall, so
        // tightly packed papers drop it.
        if (hint >= 0 && hint < q.options.length && h >= 52) {
            ScrollText.drawFit(ms, ScrollText.Face.BODY, "^ " + hintLabel(),
                    x + 28 + hint * (ow + 6) + 2, y + 42, ow - 4, 0xFF3E7B4A);
        }
        ScrollDraw.hline(ms, x, y + h - 6, w, ScrollPalette.withAlpha(0xFF6E8CB0, 0x60));
    }

    /** The timer drawn as an incense stick burning down; the ember flashes
     *  in the last ten seconds. */
    private void incense(MatrixStack ms, int x, int y, long now) {
        int left = remainingSeconds();
        // Fraction of the time still left, clamped to the range 0 to 1.
        float frac = Math.max(0, Math.min(1, (float) (expiresAt - System.currentTimeMillis())
                / (timerSeconds * 1000L)));
        // With half the time left, burnt = round(44 × 0.5) = 22, so the stick's top moves down 22
        // pixels.
        int stickH = 44, burnt = Math.round(stickH * (1 - frac));
        ScrollDraw.fill(ms, x + 3, y + 50, 8, 4, 0xFF4E2E1A);      // the holder
        ScrollDraw.fill(ms, x + 6, y + 6 + burnt, 2, stickH - burnt, 0xFF8A5A36); // the stick
        if (left > 0) {
            // In the last ten seconds the ember alternates colours every 250 ms.
            int ember = left <= 10 && (now / 250) % 2 == 0 ? 0xFFFF5A2A : 0xFFE8702A;
            ScrollDraw.fill(ms, x + 5, y + 5 + burnt, 4, 3, ember);
            // A wisp of smoke - thin pixels drifting upward.
            for (int s = 0; s < 3; s++) {
                // Each of the three smoke pixels sways up to 3 pixels sideways on a sine wave
                // offset by its index, and fades with height.
                int sx = x + 7 + (int) Math.round(Math.sin(now / 300.0 + s) * 3);
                int sy2 = y + burnt - 4 - s * 5;
                ScrollDraw.fill(ms, sx, sy2, 2, 3, ScrollPalette.withAlpha(0xFF6E5B42, 80 - s * 20));
            }
        }
        ScrollText.draw(ms, ScrollText.Face.LABEL, left + "s", x + 16, y + 22,
                left <= 10 ? 0xFFA82E24 : 0xFF2A2118);
    }

    private void verdict(ScrollUi ui, int x, int sy, int w, int sh, int by) {
        MatrixStack ms = ui.ms;
        ScrollDraw.fill(ms, x, sy, w, sh, ScrollTheme.paperTone(0x88EADBB6));

        // Centered stage card for the verdict -- the grade can't be missed.
        int cx = x + w / 2, cy = sy + sh / 2 - 20;
        // The card is at least 360 pixels wide and grows so resultLine fits with 20 pixels of
        // margin on each side.
        int cw = Math.max(360, ScrollText.width(ScrollText.Face.BODY, resultLine) + 40);
        ScrollDraw.fill(ms, cx - cw / 2 + 4, cy - 34 + 4, cw, 110, 0x591E0F06);
        ScrollKit.washi(ms, cx - cw / 2, cy - 34, cw, 110);
        ScrollDraw.frame(ms, cx - cw / 2, cy - 34, cw, 110, 2, 0xFF3A2E22);

        if (phase == Phase.GRADING) {
            // (now / 400) % 4 takes 0 to 3 characters of "...", so the dots cycle every 1.6 s.
            ScrollText.drawCentered(ms, ScrollText.Face.TITLE, "Grading"
                    + "...".substring(0, (int) ((ui.now / 400) % 4)), cx, cy, 0xFF6E5B42);
        } else {
            boolean graded = !resultLine.startsWith("No answer");
            if (graded) {
                // The stamp frame settles in from a slightly larger size when the grade lands.
                String word = passed ? "PASSED" : "FAILED";
                int color = passed ? 0xFF3E7B4A : 0xFFA82E24;
                long e = System.currentTimeMillis() - phaseAt;
                int sw = ScrollText.width(ScrollText.Face.TITLE, word) + 30, sh2 = 44;
                // The frame starts 10 pixels larger on each side and shrinks linearly: 10 at e =
                // 0, 5 at e = 120, 0 from 240 ms on.
                int pop = e < 240 ? (int) (10 * (1 - e / 240f)) : 0;
                ScrollDraw.frame(ms, cx - sw / 2 - pop, cy - 14 - pop, sw + pop * 2, sh2 + pop * 2, 3, color);
                ScrollDraw.frame(ms, cx - sw / 2 + 5, cy - 9, sw - 10, sh2 - 10, 1,
                        ScrollPalette.withAlpha(color, 0x99));
                ScrollText.drawCentered(ms, ScrollText.Face.TITLE, word, cx, cy + 1, color);
            }
            ScrollText.drawCentered(ms, ScrollText.Face.BODY, resultLine, cx, cy + 44, 0xFF2A2118);
            // The return button appears only in RESULT, matching onBack's refusal during GRADING.
            if (ScrollWidgets.button(ui, "exam.back", cx - 90, by, 180, 24, ScrollWidgets.SEAL,
                    "BACK TO THE STORY", 0)) closeToPrevious();
        }
    }
}
