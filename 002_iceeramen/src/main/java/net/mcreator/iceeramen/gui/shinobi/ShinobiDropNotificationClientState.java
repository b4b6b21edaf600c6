/*
 * Holds at most three recent drop notifications for ShinobiDropNotificationOverlay, each stamped
 * with the wall-clock time it was added. Expired entries are pruned lazily whenever add or
 * getEntries runs, and getEntries hands out a copy ordered oldest to newest.
 */
package net.mcreator.iceeramen.gui.shinobi;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ShinobiDropNotificationClientState {
    public static final long SLIDE_IN_MS = 220L;
    public static final long HOLD_MS = 2100L;
    public static final long SLIDE_OUT_MS = 180L;
    /**
     * Equals SLIDE_IN_MS + HOLD_MS + SLIDE_OUT_MS, so an entry is removed just as its slide-out
     * finishes.
     */
    public static final long TOTAL_MS = 2500L;
    private static final int MAX_ENTRIES = 3;
    private static final List<Entry> ENTRIES = new ArrayList<>();
    private ShinobiDropNotificationClientState() {
    }
    public static void add(String itemName, String sourceName, String categoryLabel, int accentColor, int amount) {
        long nowMs = System.currentTimeMillis();
        cleanup(nowMs);
        // Pruning first lets expired entries free space before a live one is evicted; the oldest
        // live entry goes when three remain.
        while (ENTRIES.size() >= MAX_ENTRIES)
            ENTRIES.remove(0);
        ENTRIES.add(new Entry(itemName, sourceName, categoryLabel, accentColor, amount, nowMs));
    }
    public static List<Entry> getEntries() {
        cleanup(System.currentTimeMillis());
        return new ArrayList<>(ENTRIES);
    }
    public static void clear() {
        ENTRIES.clear();
    }
    private static void cleanup(long nowMs) {
        ENTRIES.removeIf(entry -> (nowMs - entry.bornMs) > TOTAL_MS);
    }
    public static final class Entry {
        public final String itemName;
        public final String sourceName;
        public final String categoryLabel;
        public final int accentColor;
        public final int amount;
        public final long bornMs;
        private Entry(String itemName, String sourceName, String categoryLabel, int accentColor, int amount, long bornMs) {
            // Null strings become empty so the overlay's fallback labels apply; negative amounts
            // clamp to zero.
            this.itemName = itemName == null ? "" : itemName;
            this.sourceName = sourceName == null ? "" : sourceName;
            this.categoryLabel = categoryLabel == null ? "" : categoryLabel;
            this.accentColor = accentColor;
            this.amount = Math.max(0, amount);
            this.bornMs = bornMs;
        }
    }
}
