package net.mcreator.iceeramen.systems.villagemissions.duty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Story eras, in order, used to bound village mission content to a player's
 * story progress. {@link DutyEras} derives a player's era.
 */
public enum DutyEra {
    /**
     * Declaration order is story order. range, sorted and all era comparisons use ordinal(), so a
     * new era must go in its story position.
     */
    P("Prologue"),
    I("Act I"),
    II("Act II"),
    III("Act III"),
    IV("Act IV"),
    V("Act V"),
    L("Legacy");

    public static final List<DutyEra> ALL = Collections.unmodifiableList(Arrays.asList(values()));

    /** Player-facing label ("Act II", "Prologue", "Legacy"). */
    public final String label;

    DutyEra(String label) {
        this.label = label;
    }

    /** Case-insensitive parse; null for anything that is not a known era. */
    @Nullable
    public static DutyEra parse(@Nullable String raw) {
        if (raw == null) return null;
        // Matches constant names, not labels: " ii " parses to II, while "Act II" gives null.
        String key = raw.trim().toUpperCase(Locale.ROOT);
        for (DutyEra era : values()) {
            if (era.name().equals(key)) return era;
        }
        return null;
    }

    /** Strict parse for validation paths; throws with a precise message. */
    public static DutyEra require(String raw, String where) {
        DutyEra era = parse(raw);
        if (era == null) {
            throw new IllegalArgumentException(where + " has unknown era '" + raw
                    + "' (use P, I, II, III, IV, V or L)");
        }
        return era;
    }

    /** Sorted, de-duplicated copy (declaration order). */
    public static List<DutyEra> sorted(Collection<DutyEra> eras) {
        // Null or empty input gives an empty list; EnumSet.copyOf throws on an empty non-EnumSet
        // collection.
        if (eras == null || eras.isEmpty()) return Collections.emptyList();
        EnumSet<DutyEra> set = EnumSet.copyOf(eras);
        return Collections.unmodifiableList(new ArrayList<>(set));
    }

    /** Inclusive era range. */
    public static List<DutyEra> range(DutyEra first, DutyEra last) {
        // When first comes after last the result is empty, e.g. range(III, I).
        List<DutyEra> out = new ArrayList<>();
        for (DutyEra era : values()) {
            if (era.ordinal() >= first.ordinal() && era.ordinal() <= last.ordinal()) {
                out.add(era);
            }
        }
        return Collections.unmodifiableList(out);
    }
}
