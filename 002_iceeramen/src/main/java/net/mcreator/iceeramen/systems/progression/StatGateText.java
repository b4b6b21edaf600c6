package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/** One wording for a stat requirement.
 *  Shows progress as {@code 23/40} while locked and flips to the bare {@code 40} once met. */
public final class StatGateText {
    private StatGateText() {}

    /**
     * current is floored only for display: 39.9 against 40 reads 39/40, while 40.0 flips to the
     * bare 40.
     */
    public static String gateLabel(String stat, int required, double current) {
        String name = ShinobiBuildSystem.getStatDisplayName(stat);
        return current >= required
                ? name + " " + required
                : name + " " + (int) Math.floor(current) + "/" + required;
    }

    /** Every requirement, met or not, on one line; empty when there are none. */
    public static String requiresLine(Map<String, Integer> gates, ToDoubleFunction<String> current) {
        if (gates == null || gates.isEmpty()) return "";
        StringBuilder b = new StringBuilder("Requires: ");
        boolean first = true;
        // Labels follow the map's iteration order and are joined by a middle dot.
        for (Map.Entry<String, Integer> gate : gates.entrySet()) {
            b.append(first ? "" : " \u00b7 ")
                    .append(gateLabel(gate.getKey(), gate.getValue(), current.applyAsDouble(gate.getKey())));
            first = false;
        }
        return b.toString();
    }

    /** Whether every gated stat is met. */
    public static boolean allMet(Map<String, Integer> gates, ToDoubleFunction<String> current) {
        // Null or empty gates count as met.
        if (gates == null) return true;
        for (Map.Entry<String, Integer> gate : gates.entrySet())
            if (current.applyAsDouble(gate.getKey()) < gate.getValue()) return false;
        return true;
    }

    /** Why a move can't be equipped, listing each unmet stat, or empty when all are met. */
    public static String cannotEquipMessage(String moveName, Map<String, Integer> gates,
            ToDoubleFunction<String> current) {
        List<String> unmet = new ArrayList<>();
        if (gates != null) {
            for (Map.Entry<String, Integer> gate : gates.entrySet()) {
                double you = current.applyAsDouble(gate.getKey());
                if (you < gate.getValue())
                    unmet.add(ShinobiBuildSystem.getStatDisplayName(gate.getKey()) + " " + gate.getValue()
                            + " (you have " + (int) Math.floor(you) + ")");
            }
        }
        // Returns an empty string, never null, when nothing is unmet, which includes null gates.
        if (unmet.isEmpty()) return "";
        StringBuilder b = new StringBuilder("Can't equip ").append(moveName).append(": needs ");
        for (int i = 0; i < unmet.size(); i++) {
            // The last two are joined by "and" and earlier ones by commas, as in A, B and C; a
            // single unmet stat gets no joiner.
            if (i > 0) b.append(i == unmet.size() - 1 ? " and " : ", ");
            b.append(unmet.get(i));
        }
        return b.append('.').toString();
    }
}
