/*
 * Classifies menu-snapshot delivery sources into fixed diagnostics operation names, and measures
 * how many bytes each top-level entry of a snapshot compound would take when written, summing them
 * into four sections. deliveryOperation does case-insensitive keyword matching through contains
 * and containsWord. recordSampledSectionSizes streams each entry through a CountingDataOutput that
 * counts bytes without storing them, bins each count with section, and then reports each total
 * through record. The two entry points share no state, and each call builds its own counter.
 */
package net.mcreator.iceeramen.systems.progression;

import java.io.DataOutput;
import java.io.IOException;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;

final class IceeMenuSnapshotTelemetry {
    /**
     * These are the operation names that deliveryOperation returns, and exactly one is chosen for
     * each source string.
     */
    private static final String DELIVERED_HUB = "menu.snapshot.delivered.hub_lifecycle";
    private static final String DELIVERED_ECONOMY = "menu.snapshot.delivered.economy_store";
    private static final String DELIVERED_MISSION = "menu.snapshot.delivered.mission_story";
    private static final String DELIVERED_SOCIAL = "menu.snapshot.delivered.social_squad";
    private static final String DELIVERED_PROGRESSION = "menu.snapshot.delivered.progression_roll";
    private static final String DELIVERED_TRAVEL = "menu.snapshot.delivered.fast_travel";
    private static final String DELIVERED_DISCORD = "menu.snapshot.delivered.discord";
    private static final String DELIVERED_COMBAT = "menu.snapshot.delivered.combat_opaque";
    private static final String DELIVERED_OTHER = "menu.snapshot.delivered.other";

    private IceeMenuSnapshotTelemetry() {
    }

    /**
     * Checks keyword groups in a fixed order and returns the first group that matches, so a source
     * that matches several groups lands in the earliest one: "Shop login" contains both "shop" and
     * "login" but yields the hub name. A null source matches nothing and yields DELIVERED_OTHER.
     * Reordering the blocks changes the result for such overlapping sources.
     */
    static String deliveryOperation(String source) {
        if (contains(source, "hub") || contains(source, "login") || contains(source, "respawn")
                || contains(source, "recovery") || contains(source, "lifecycle") || contains(source, "dimension")) {
            return DELIVERED_HUB;
        }
        if (contains(source, "economy") || contains(source, "shop") || contains(source, "boss drop")
                || contains(source, "ryo") || contains(source, "asset") || contains(source, "purchase")
                || contains(source, "trade") || contains(source, "vault")) {
            return DELIVERED_ECONOMY;
        }
        if (contains(source, "mission") || contains(source, "story") || contains(source, "exam")
                || contains(source, "trial")) {
            return DELIVERED_MISSION;
        }
        if (contains(source, "squad") || contains(source, "party") || contains(source, "pvp")) {
            return DELIVERED_SOCIAL;
        }
        // stat and stats use whole-word matching so that words like "status" are not counted, and
        // "status update" matches no group and ends as other. The other keywords here are plain
        // substrings, so "rebuild" still matches "build".
        if (contains(source, "roll") || contains(source, "dna") || contains(source, "progression")
                || contains(source, "build") || contains(source, "unlock")
                || containsWord(source, "stat") || containsWord(source, "stats")) {
            return DELIVERED_PROGRESSION;
        }
        if (contains(source, "fast travel")) {
            return DELIVERED_TRAVEL;
        }
        if (contains(source, "discord")) {
            return DELIVERED_DISCORD;
        }
        if (contains(source, "combat") || contains(source, "hotbar") || contains(source, "slot")
                || contains(source, "jutsu")) {
            return DELIVERED_COMBAT;
        }
        return DELIVERED_OTHER;
    }

    /**
     * Returns an estimated total byte size. It returns 0 for a null snapshot, or when a key's
     * encoded length overflows writeUTF, and in that failure case no section is recorded.
     */
    static long recordSampledSectionSizes(CompoundNBT snapshot) {
        if (snapshot == null) {
            return 0L;
        }
        CountingDataOutput output = new CountingDataOutput();
        long progression = 0L;
        long economy = 0L;
        long missions = 0L;
        long social = 0L;
        try {
            for (String key : snapshot.func_150296_c()) {
                INBT value = snapshot.func_74781_a(key);
                if (value == null) {
                    continue;
                }
                // The single counter is reused for every entry, so it must be reset before each
                // entry to isolate that entry's size.
                output.reset();
                // Each entry is counted as one byte, then the key as a writeUTF string (a two-byte
                // length plus the encoded chars), then whatever the value writes to the counter.
                // For key "dna" the first two steps count 1 + 2 + 3 = 6 bytes before the value.
                output.writeByte(value.func_74732_a());
                output.writeUTF(key);
                value.func_74734_a(output);
                long bytes = output.count();
                // Keys that section does not name fall into progression.
                switch (section(key)) {
                    case 1 -> economy += bytes;
                    case 2 -> missions += bytes;
                    case 3 -> social += bytes;
                    default -> progression += bytes;
                }
            }
        } catch (IOException impossible) {
            return 0L;
        }
        record("menu.snapshot.section.progression_bytes", progression);
        record("menu.snapshot.section.economy_bytes", economy);
        record("menu.snapshot.section.missions_story_bytes", missions);
        record("menu.snapshot.section.social_runtime_bytes", social);
        // The returned total adds a constant 4 bytes on top of the four section sums, and the
        // recorded sections do not include it.
        return progression + economy + missions + social + 4L;
    }

    /**
     * Opens a diagnostics scope carrying the operation and byte value and closes it at once;
     * try-with-resources makes sure the close happens.
     */
    private static void record(String operation, long bytes) {
        try (IceeServerDiagnostics.Scope ignored =
                     IceeServerDiagnostics.begin(operation, bytes)) {
        }
    }

    /**
     * Matches the key exactly and case-sensitively, so "Currency" or any unlisted key returns 0.
     * Key "dna" counts as economy here, while the word dna in a source string maps to progression
     * in deliveryOperation.
     */
    private static int section(String key) {
        if ("dna".equals(key) || "currency".equals(key) || "cc_shop".equals(key) || "boss_drops".equals(key)) {
            return 1;
        }
        if ("missions".equals(key) || "clan_missions".equals(key) || "story".equals(key)) {
            return 2;
        }
        if ("squad".equals(key) || "pvp_arena".equals(key) || "party".equals(key)
                || "fast_travel".equals(key) || "discord".equals(key) || "tutorial".equals(key)
                || "combat_burnout".equals(key)) {
            return 3;
        }
        return 0;
    }

    /**
     * Searches for a case-insensitive substring by sliding regionMatches over each start index. If
     * needle is longer than value, the bound goes negative and the loop never runs. An empty
     * needle matches at index 0.
     */
    private static boolean contains(String value, String needle) {
        if (value == null || needle == null) {
            return false;
        }
        int maximum = value.length() - needle.length();
        for (int index = 0; index <= maximum; index++) {
            if (value.regionMatches(true, index, needle, 0, needle.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like contains, but a hit counts only if the characters on both sides are absent or are
     * neither letter nor digit. A hit that fails the boundary test keeps the scan going, so
     * "statistic stat" still matches "stat" at its second occurrence.
     */
    private static boolean containsWord(String value, String word) {
        if (value == null || word == null || word.isEmpty()) {
            return false;
        }
        int maximum = value.length() - word.length();
        for (int index = 0; index <= maximum; index++) {
            if (value.regionMatches(true, index, word, 0, word.length())) {
                int end = index + word.length();
                boolean leftBoundary = index == 0 || !Character.isLetterOrDigit(value.charAt(index - 1));
                boolean rightBoundary = end == value.length() || !Character.isLetterOrDigit(value.charAt(end));
                if (leftBoundary && rightBoundary) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A DataOutput that discards the data and only counts the bytes each write would produce,
     * using DataOutput's fixed widths.
     */
    private static final class CountingDataOutput implements DataOutput {
        private long count;

        private void reset() {
            count = 0L;
        }

        private long count() {
            return count;
        }

        public void write(int value) {
            count++;
        }

        public void write(byte[] value) {
            count += value.length;
        }

        public void write(byte[] value, int offset, int length) {
            count += length;
        }

        public void writeBoolean(boolean value) {
            count++;
        }

        public void writeByte(int value) {
            count++;
        }

        public void writeShort(int value) {
            count += 2L;
        }

        public void writeChar(int value) {
            count += 2L;
        }

        public void writeInt(int value) {
            count += 4L;
        }

        public void writeLong(long value) {
            count += 8L;
        }

        public void writeFloat(float value) {
            count += 4L;
        }

        public void writeDouble(double value) {
            count += 8L;
        }

        /**
         * writeBytes counts one byte per char and writeChars two, matching the DataOutput
         * contract, and null counts as zero.
         */
        public void writeBytes(String value) {
            count += value == null ? 0L : value.length();
        }

        public void writeChars(String value) {
            count += value == null ? 0L : value.length() * 2L;
        }

        /**
         * Counts modified UTF-8: chars 1 to 127 take one byte, zero and chars up to 2047 take two,
         * and anything higher takes three, plus the two-byte length prefix. Above 65535 encoded
         * bytes it throws, as a real writeUTF would, and that makes recordSampledSectionSizes
         * return 0.
         */
        public void writeUTF(String value) throws IOException {
            String safe = value == null ? "" : value;
            long encoded = 0L;
            for (int index = 0; index < safe.length(); index++) {
                int current = safe.charAt(index);
                encoded += current >= 1 && current <= 127 ? 1L : current > 2047 ? 3L : 2L;
            }
            if (encoded > 65535L) {
                throw new IOException("NBT UTF field exceeds 65535 bytes.");
            }
            count += 2L + encoded;
        }
    }
}
