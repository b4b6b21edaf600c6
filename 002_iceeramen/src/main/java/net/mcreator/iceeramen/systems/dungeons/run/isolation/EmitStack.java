package net.mcreator.iceeramen.systems.dungeons.run.isolation;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Growable stack of instance ids for nested emits. Null entries may be pushed
 * and are skipped by {@link #top()}. Not synchronized.
 */
public final class EmitStack {

    /** Ambient marker with its own identity, distinct from the interned literal. */
    public static final String AMBIENT = new String("<ambient>");

    private String[] entries = new String[16];
    private int depth;

    public void push(@Nullable String entry) {
        if (depth == entries.length) {
            // Capacity doubles with no upper bound: 16, 32, 64 and so on.
            this.entries = Arrays.copyOf(entries, entries.length * 2);
        }
        // Null entries still count toward depth, so every push stays paired with one pop.
        entries[depth++] = entry;
    }

    public void pop() {
        // Popping an empty stack does nothing.
        if (depth > 0) {
            entries[--depth] = null;
        }
    }

    /** Topmost non-null entry; null when there is none. */
    @Nullable
    public String top() {
        // When the top entries are null this scans down, up to the full depth.
        for (int i = depth - 1; i >= 0; i--) {
            if (entries[i] != null) {
                return entries[i];
            }
        }
        return null;
    }

    public int depth() {
        return depth;
    }

    public void reset() {
        // Clears the references but keeps the grown array capacity.
        while (depth > 0) {
            entries[--depth] = null;
        }
    }
}
