package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;

/**
 * village_branch({"LEAF":"s_settle","SAND":"s_other", ...,"else":"s_fallback"}) —
 * credit-only routing on the player's own village.
 *
 * The step for the player's village is taken, else the "else" step; with
 * neither, the step simply completes.
 */
public final class VillageBranchHook implements ChronicleHooks.Hook {
    public static final String ID = "village_branch";
    /**
     * Keys must match these exactly, in upper case. VillageGiftHook uses the same list.
     */
    static final List<String> VILLAGES = Arrays.asList("LEAF", "SAND", "STONE", "CLOUD", "MIST", "RAIN", "WATERFALL");

    @Override
    public List<String> validate(JsonObject params) {
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : params.entrySet()) {
            if (!VILLAGES.contains(e.getKey()) && !"else".equals(e.getKey())) {
                problems.add("unknown key " + e.getKey() + " (villages " + VILLAGES + " or else)");
                continue;
            }
            JsonElement value = e.getValue();
            // Values must be lower-case letters, digits and underscores, or the literal END.
            if (!value.isJsonPrimitive() || !value.getAsString().matches("[a-z0-9_]+|END")) {
                problems.add(e.getKey() + " must be a step id");
            }
        }
        // An empty object has nothing to route on and is rejected.
        if (params.entrySet().isEmpty()) problems.add("needs at least one village (or else)");
        return problems;
    }

    @Override
    public boolean runsOnCredit() {
        return true;
    }

    @Override
    @Nullable
    public String tick(ChronicleHooks.Context c) {
        String target = route(c.params, ChronicleHookAccess.village(c.player));
        // A null route completes the step with "+". Otherwise the step id itself is returned.
        return target == null ? "+" : target;
    }

    /** The step id for the given village, falling back to "else"; null if neither is set. */
    @Nullable
    public static String route(JsonObject params, @Nullable String village) {
        // A null village skips straight to "else". Only an exact key match counts as the player's
        // own.
        JsonElement own = village == null ? null : params.get(village);
        JsonElement chosen = own != null ? own : params.get("else");
        // With neither the village nor "else" present, the result is null.
        return chosen == null ? null : chosen.getAsString();
    }
}
