package net.mcreator.iceeramen.gui.scroll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Pure (no-GL) layout for a dialogue's choice tags. Stays on ONE row while the labels fit.
 *
 * It tries, in order:
 *   1. ONE row at a NARROW fixed width (≤ 190).
 *   2. ONE row even-widened to use the space, when a label is longer but still fits one line.
 *   3. ONE row where longer labels wrap to a SECOND line (rows still even).
 *   4. A stacked list with GREEDY word-packing as the fallback for long labels.
 *
 * Fit is judged with the width function passed in by the caller.
 */
public final class ChoiceLayout {

    /**
     * Modes in the order of() tries them; STACK is the fallback and always succeeds.
     */
    public enum Mode { ROW, ROW_WIDE, ROW_TWO_LINES, STACK }

    /**
     * One placed tag, with position and size in the caller's units; lines is a read-only view.
     */
    public static final class Tag {
        public final int x, y, w, h;
        public final List<String> lines;
        Tag(int x, int y, int w, int h, List<String> lines) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.lines = Collections.unmodifiableList(lines);
        }
    }

    /** Total horizontal text padding inside each tag. */
    public static final int PAD = 10;
    /** Line height of tag text. */
    public static final int LINE = 10;
    /** Gap between stacked tags. */
    public static final int STACK_GAP = 4;
    /** Gap between tags in a row. */
    public static final int GAP = 8;
    /** Widest tag when a row is narrow — keeps the row compact. A long label still widens past this
     *  to fit one line. */
    public static final int MAX_TAG_WIDTH = 190;
    /** Most lines a tag may wrap to while staying in a row. */
    public static final int ROW_LINES = 2;
    /** Width available to a dialogue's choice row. */
    public static final int DIALOGUE_ROW = 524;
    /** Width the back key takes from the dialogue row. */
    public static final int BACK_KEY = 98;

    public final Mode mode;
    public final List<Tag> tags;
    /** Top y of the tag block. */
    public final int top;

    private ChoiceLayout(Mode mode, List<Tag> tags, int top) {
        this.mode = mode; this.tags = Collections.unmodifiableList(tags); this.top = top;
    }

    /** Height of one tag holding {@code lines} text lines. */
    public static int tagHeight(int lines) { return 4 + PAD + LINE * Math.max(1, lines); }

    /** Width of the dialogue choice row, less the back key when it is shown. */
    public static int dialogueRowWidth(boolean backKey) {
        // With the back key shown: 524 - 98 = 426.
        return DIALOGUE_ROW - (backKey ? BACK_KEY : 0);
    }

    /** Width of each of {@code count} evenly sized tags sharing {@code avail}. */
    public static int evenWidth(int count, int avail) {
        // Same formula of() uses. Three tags in 426 give (426 - 16) / 3 = 136; the integer
        // remainder is left unused. A count of 0 gives the whole avail.
        return (avail - GAP * Math.max(0, count - 1)) / Math.max(1, count);
    }

    /**
     * Lay out {@code labels} between {@code boxL} and {@code boxR}, bottom-aligned at {@code boxB}.
     * {@code width} measures a string. Always returns tags that fit; {@link Mode#STACK} is the fallback.
     */
    public static ChoiceLayout of(List<String> labels, int boxL, int boxR, int boxB,
                                  ToIntFunction<String> width) {
        int n = labels.size();
        // No labels: an empty ROW whose top is boxB, so the block has zero height.
        if (n == 0) return new ChoiceLayout(Mode.ROW, new ArrayList<>(), boxB);

        int box = boxR - boxL;
        // For example, 3 labels in a 600 box: (600 - 16) / 3 = 194, so narrow is capped at 190.
        int even = (box - GAP * Math.max(0, n - 1)) / Math.max(1, n);
        int narrow = Math.min(MAX_TAG_WIDTH, even);

        // 1) ONE compact row at the narrow width — if every word also fits there (no split words).
        if (allFit(labels, narrow - PAD, 1, width))
            return row(Mode.ROW, labels, boxR, boxB, narrow, 1, width);
        // 2) ONE row even-widened (longer labels, but still one line each).
        if (allFit(labels, even - PAD, 1, width))
            return row(Mode.ROW_WIDE, labels, boxR, boxB, even, 1, width);
        // 3) Two-line even row: labels wrap to a second line, rows stay even.
        if (allFit(labels, even - PAD, ROW_LINES, width))
            return row(Mode.ROW_TWO_LINES, labels, boxR, boxB, even, ROW_LINES, width);

        // 4) Fallback: stack with GREEDY word-packing. Long labels wrap to the available width;
        // one overlong token is split glyph-wise.
        List<List<String>> wrapped = new ArrayList<>();
        // Sum every tag height first, so the block's top is known before any tag is placed.
        int total = 0;
        for (String l : labels) {
            // wrapAll never returns null, so the stack fallback always yields lines.
            List<String> ls = wrapAll(l, box - PAD, width);
            wrapped.add(ls);
            total += tagHeight(ls.size());
        }
        // n is at least 1 here, so there are n - 1 gaps and the count is never negative.
        total += STACK_GAP * (n - 1);
        int y = boxB - total;   // pin the bottoms so added lines grow UPWARD
        List<Tag> out = new ArrayList<>();
        for (List<String> ls : wrapped) {
            int h = tagHeight(ls.size());
            out.add(new Tag(boxL, y, box, h, ls));
            y += h + STACK_GAP;
        }
        // The top equals the first tag's y.
        return new ChoiceLayout(Mode.STACK, out, boxB - total);
    }

    /** True if {@code labels} fit ONE even row (up to two lines each) within {@code box}. */
    public static boolean fitsRow(List<String> labels, int box, ToIntFunction<String> width) {
        // Uses the same even width as of() with two lines allowed. An empty list passes, because
        // allFit has nothing to reject.
        return allFit(labels, (box - GAP * Math.max(0, labels.size() - 1)) / Math.max(1, labels.size()) - PAD, ROW_LINES, width);
    }

    /**
     * A null from wrap means one word is wider than innerW, which fails the fit like too many
     * lines would.
     */
    private static boolean allFit(List<String> labels, int innerW, int maxLines, ToIntFunction<String> width) {
        for (String l : labels) {
            List<String> ls = wrap(l, innerW, width);
            if (ls == null || ls.size() > maxLines) return false;
        }
        return true;
    }

    /** ONE row of fixed-width tags, right-aligned; each tag is tall enough for {@code maxLines} lines. */
    private static ChoiceLayout row(Mode mode, List<String> labels, int boxR, int boxB,
                                    int tagW, int maxLines, ToIntFunction<String> width) {
        int n = labels.size();
        int h = tagHeight(maxLines);
        // Right-aligned: the row spans tagW * n + GAP * (n - 1). Three 136-wide tags span 424, so
        // x = boxR - 424. A narrow row hugs the right edge.
        int x = boxR - (tagW * n + GAP * (n - 1));
        List<Tag> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Wraps at the same tagW - PAD that allFit tested, so the lines here are never null.
            out.add(new Tag(x + i * (tagW + GAP), boxB - h, tagW, h,
                    wrap(labels.get(i), tagW - PAD, width)));
        }
        // Every tag gets the same height h, sized for maxLines, so the row stays even even when a
        // label uses one line.
        return new ChoiceLayout(mode, out, boxB - h);
    }

    /**
     * Greedy WORD wrap on spaces, honouring line breaks. Returns null if a single word is wider
     * than {@code innerW}.
     */
    public static List<String> wrap(String s, int innerW, ToIntFunction<String> width) {
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, so "a\n" gives two lines, the second empty. A
        // null string counts as empty.
        for (String para : (s == null ? "" : s).split("\n", -1)) {
            StringBuilder cur = new StringBuilder();
            for (String w : para.split(" ")) {
                String test = cur.length() == 0 ? w : cur + " " + w;
                // When cur is empty, test is w alone. So a new line starts only after a non-empty
                // one, and no empty line is ever pushed here.
                if (width.applyAsInt(test) <= innerW) { cur.setLength(0); cur.append(test); }
                else if (width.applyAsInt(w) <= innerW) { lines.add(cur.toString()); cur.setLength(0); cur.append(w); }
                else return null;   // one word wider than the line → no word wrap fits
            }
            // Each paragraph adds at least one line, even when it is empty.
            lines.add(cur.toString());
        }
        return lines;
    }

    /** GREEDY wrap preferring SPACES, but splitting a single overlong token glyph-by-glyph. Never null. */
    static List<String> wrapAll(String s, int innerW, ToIntFunction<String> width) {
        // Word wrap is kept whenever every word fits, so glyph splitting happens only for an
        // overlong token.
        List<String> wrapped = wrap(s, innerW, width);
        if (wrapped != null) return wrapped;   // every word fits as-is
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Break before a glyph that would overflow. The cur.length() > 0 test keeps at least
            // one glyph per line, so the loop always advances, even for a glyph wider than innerW.
            if (ch == '\n' || (cur.length() > 0 && width.applyAsInt(cur.toString() + ch) > innerW)) {
                // Trimming drops spaces left at the break.
                lines.add(cur.toString().trim());
                cur.setLength(0);
                // A newline or a space at a break is dropped rather than starting the next line.
                if (ch == '\n' || ch == ' ') continue;
            }
            cur.append(ch);
        }
        // The last line is always added, even when it is empty.
        lines.add(cur.toString().trim());
        return lines;
    }
}
