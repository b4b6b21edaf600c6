package net.mcreator.iceeramen.systems.villagemissions.duty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The shared theme vocabulary. Matching is always exact membership against these constants.
 *
 * <p>Four families: ACTIVITIES (what the contract is), PLACES (where it is), OPPOSITION (what
 * stands against the party), STORY (story contract ids).</p>
 */
public final class DutyThemes {
    public static final List<String> ACTIVITIES = Collections.unmodifiableList(Arrays.asList("escort", "patrol",
            "courier", "recovery", "inspection", "defense", "capture", "raid", "rescue", "hunt", "investigation",
            "procurement", "survey", "exercise", "chores"));
    public static final List<String> PLACES = Collections.unmodifiableList(Arrays.asList("coastal", "border", "desert",
            "caravan", "quarry", "mine", "grove", "forest", "mountain", "river", "bridge", "harbor", "island",
            "village", "ruins", "underground", "shrine", "settlement", "waterfall", "snow", "mesa", "highlands",
            "road", "outpost", "lake", "neutral_lands"));
    public static final List<String> OPPOSITION = Collections.unmodifiableList(Arrays.asList("bandits", "missing_nin",
            "saboteurs", "thieves", "smugglers", "rogue_genin", "border_rivals", "hunter_nin", "akatsuki", "ame",
            "elite"));
    public static final List<String> STORY = Collections.unmodifiableList(Arrays.asList("north_border",
            "desert_patrol", "desert_caravan", "quarry_mines", "research_theft", "harbor_saboteurs", "grove_patrol",
            "coastal_escort", "border_scouting"));

    private static final Set<String> KNOWN;

    static {
        // A word listed in two families is stored once, and family membership is not recorded.
        Set<String> known = new LinkedHashSet<>();
        known.addAll(ACTIVITIES);
        known.addAll(PLACES);
        known.addAll(OPPOSITION);
        known.addAll(STORY);
        KNOWN = Collections.unmodifiableSet(known);
    }

    private DutyThemes() {}

    public static Set<String> known() {
        return KNOWN;
    }

    public static boolean isKnown(String theme) {
        // Only exact matches count; unlike require(), input is neither trimmed nor lowercased.
        return theme != null && KNOWN.contains(theme);
    }

    /**
     * Validates, trims and lowercases an authored theme list, dropping duplicates. Throws on
     * any unknown theme; a null or empty list yields an empty result.
     */
    public static List<String> require(Iterable<String> themes, String context) {
        // The LinkedHashSet drops duplicates but keeps each theme at its first position.
        Set<String> out = new LinkedHashSet<>();
        if (themes != null) {
            for (String raw : themes) {
                // A null entry becomes "", which is never known, so it throws. The message quotes
                // the raw entry.
                String theme = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
                if (!KNOWN.contains(theme)) {
                    throw new IllegalArgumentException(context + " has unknown theme '" + raw + "'");
                }
                out.add(theme);
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(out));
    }
}
