package net.mcreator.iceeramen.systems.progression;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Turns a tracker entry's recorded duration into the text shown on its overlay.
 *
 * <p>A running countdown is computed locally from when this client first observed the entry's
 * {@code timer_stamp}.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class TrackerTimerDisplay {
    /** The literal inside a label that is replaced by the timer text. */
    public static final String TOKEN = "{time}";

    /** Upper bound on remembered timer stamps. */
    private static final int MAX_STAMPS = 8;

    /** Access-ordered; the least recently used stamp is evicted once the bound is exceeded. */
    private static final Map<Long, Long> FIRST_SEEN =
            new LinkedHashMap<Long, Long>(16, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, Long> eldest) {
                    // Keeps at most 8 stamps, so a countdown whose stamp was evicted restarts from
                    // the next time it is seen.
                    return size() > MAX_STAMPS;
                }
            };

    private TrackerTimerDisplay() {
    }

    /**
     * Returns {@code label} with {@code {time}} replaced by the tracker's countdown. Safe for any entry:
     * a label without the token is returned unchanged.
     */
    public static String text(CompoundNBT entry, String label) {
        return text(entry, label, System.currentTimeMillis());
    }

    static String text(CompoundNBT entry, String label, long nowMs) {
        if (label == null || !label.contains(TOKEN)) {
            // A null label yields an empty string rather than null.
            return label == null ? "" : label;
        }
        if (entry == null || !entry.func_74764_b("timer_ticks")) {
            return label.replace(TOKEN, "");
        }
        long remaining = entry.func_74763_f("timer_ticks");
        if (entry.func_74767_n("timer_running")) {
            // The countdown runs from when this client first saw the stamp, not from any server
            // time. A new stamp value therefore starts a fresh countdown.
            Long firstSeen = FIRST_SEEN.get(entry.func_74763_f("timer_stamp"));
            if (firstSeen == null) {
                firstSeen = Long.valueOf(nowMs);
                FIRST_SEEN.put(Long.valueOf(entry.func_74763_f("timer_stamp")), firstSeen);
            }
            // There are 50 ms per tick, so 1,000 ms elapsed removes 20 ticks. A clock that moves
            // backwards never adds time.
            remaining -= Math.max(0L, nowMs - firstSeen.longValue()) / 50L;
        }
        return label.replace(TOKEN, format(Math.max(0L, remaining), entry.func_74779_i("timer_style")));
    }

    static String format(long ticks, String style) {
        // Rounds up to whole seconds, so 1 tick shows 1s and 21 ticks show 2s. Any other style
        // gives m:ss, so 1,250 ticks is 63 s and shows "1:03".
        long seconds = (ticks + 19L) / 20L;
        if ("seconds".equals(style)) {
            return seconds + "s";
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
