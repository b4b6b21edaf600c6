package net.mcreator.iceeramen.gui.scroll.hub.pages;

import java.util.Locale;
import java.util.function.ToIntFunction;

/**
 * Layout maths for the Story mode mission-card picker: the Shinobi/Legend
 * segment widths, the tick line's copy, and the fit tests for the header and
 * footer rows. No drawing happens here.
 */
final class StoryModePicker {

    /** Fixed order of the picker. */
    static final String[] KEYS = {"SHINOBI", "LEGEND"};

    static final String HEADER = "MISSION CARD";
    static final String TICK_OFF = "Use for new missions";
    static final String TICK_ON = "Used for new missions";

    /** Key 14 px tall, 6 px padding, 3 px segment gap. */
    static final int KEY_H = 14;
    static final int KEY_PAD = 6;
    static final int KEY_GAP = 3;
    /** Gap between the header text and the segmented picker. */
    static final int HEADER_GAP = 8;
    /** 9 px tick and 4 px gap for the footer row. */
    static final int BOX = 9;
    static final int BOX_GAP = 4;
    static final int NOTE_GAP = 8;

    private StoryModePicker() {
    }

    /** Width of one segment including its padding. */
    static int keyWidth(String key, ToIntFunction<String> textWidth) {
        // Padding sits on both sides, so a 40 px label gives a 52 px segment.
        return textWidth.applyAsInt(key) + KEY_PAD * 2;
    }

    /** Total width of the segmented picker. */
    static int rowWidth(ToIntFunction<String> textWidth) {
        int w = 0;
        for (int i = 0; i < KEYS.length; i++) {
            // The gap goes only between segments, never before the first. Two keys give
            // width(SHINOBI) + width(LEGEND) + 3.
            w += keyWidth(KEYS[i], textWidth) + (i > 0 ? KEY_GAP : 0);
        }
        return w;
    }

    /** The note's default wording for a normal mode. */
    static String defaultNote(String mode) {
        return "New: " + capital(mode);
    }

    /** Capitalise a mode id; null or empty reads as "Shinobi". */
    static String capital(String mode) {
        if (mode == null || mode.isEmpty()) {
            return "Shinobi";
        }
        String lower = mode.toLowerCase(Locale.ROOT);
        // Lowercasing with Locale.ROOT keeps the result independent of the user's default locale.
        // "LEGEND" becomes "Legend".
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /** {@link #KEYS} index of {@code mode}; Shinobi (index 0) for anything else. */
    static int index(String mode) {
        for (int i = 0; i < KEYS.length; i++) {
            // The match is exact and case-sensitive, so "legend" or null falls through to index 0.
            if (KEYS[i].equals(mode)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The picker key for a mode id; any id that is not one of {@link #KEYS}
     * falls back to SHINOBI, as {@link #index} does.
     */
    static String normal(String mode) {
        return KEYS[index(mode)];
    }

    /** True when the header text and the segmented picker share one row. */
    static boolean headerFits(int innerWidth, ToIntFunction<String> textWidth) {
        int need = textWidth.applyAsInt(HEADER) + HEADER_GAP + rowWidth(textWidth);
        return need <= innerWidth;
    }

    /** True when the tick line and the note fit one row inside {@code innerWidth}. */
    static boolean footerFits(int innerWidth, ToIntFunction<String> textWidth) {
        int note = 0;
        for (String key : KEYS) {
            // This takes the widest note over every key, so the fit answer stays the same when the
            // selected mode changes.
            note = Math.max(note, textWidth.applyAsInt(defaultNote(key)));
        }
        // Both tick wordings are measured so that toggling the tick never flips the layout.
        int tick = Math.max(textWidth.applyAsInt(TICK_OFF), textWidth.applyAsInt(TICK_ON));
        // For example, with a 110 px tick line and a 70 px note, the row needs 9 + 4 + 110 + 8 +
        // 70 = 201 px.
        int need = BOX + BOX_GAP + tick + NOTE_GAP + note;
        return need <= innerWidth;
    }
}
