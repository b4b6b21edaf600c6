package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.progression.AcademyJutsuLessons;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;

/**
 * teach_jutsu — a credit step that teaches the player an Academy Art.
 *
 * Params: {@code {"jutsu": "<requirement id>"}} — the Academy Art to teach.
 *
 * A failure to teach must not trap the mission: the step completes anyway and
 * the failure is logged.
 */
public final class TeachJutsuHook implements ChronicleHooks.Hook {
    public static final String ID = "teach_jutsu";
    /**
     * The only parameter accepted; any other key is reported by validate.
     */
    static final String PARAM = "jutsu";
    /**
     * Set whether or not teaching succeeded, so a rerun completes without calling teach again.
     */
    static final String TAUGHT = "taught";

    @Override
    public List<String> validate(JsonObject params) {
        List<String> problems = new ArrayList<>();
        String jutsu = jutsu(params);
        if (jutsu == null) {
            problems.add("needs \"jutsu\": the requirement id of an Academy Art");
        } else if (!AcademyJutsuLessons.isTeachable(jutsu)) {
            problems.add("jutsu " + jutsu + " is not a story-teachable Academy Art");
        }
        for (Map.Entry<String, JsonElement> e : params.entrySet()) {
            if (!PARAM.equals(e.getKey())) problems.add("unknown parameter " + e.getKey());
        }
        return problems;
    }

    @Override
    public boolean runsOnCredit() {
        return true;
    }

    @Override
    @Nullable
    public String tick(ChronicleHooks.Context ctx) {
        // Already taught: re-running must not teach again.
        if (ctx.data.func_74767_n(TAUGHT)) return "+";

        String jutsu = jutsu(ctx.params);
        // A missing or blank jutsu skips teaching but still completes the step.
        if (jutsu != null) {
            try {
                AcademyJutsuLessons.Result result = AcademyJutsuLessons.teach(ctx.player, jutsu);
                // Only FAILED is logged; every other result passes silently.
                if (result == AcademyJutsuLessons.Result.FAILED) {
                    IceeramenMod.LOGGER.warn("Chronicle {}.{}: could not teach {} to {}",
                            ctx.mission.id, ctx.step.id, jutsu, ctx.player.func_195047_I_());
                }
            } catch (RuntimeException e) {
                // The exception is caught so the step still completes.
                IceeramenMod.LOGGER.error("Chronicle {}.{}: teaching {} failed", ctx.mission.id, ctx.step.id, jutsu, e);
            }
        }
        // Teaching is best-effort: the step completes even if it failed.
        ctx.data.func_74757_a(TAUGHT, true);
        return "+";
    }

    @Override
    @Nullable
    public String progress(ChronicleHooks.Context ctx) {
        return null;
    }

    @Nullable
    static String jutsu(@Nullable JsonObject params) {
        // Null params, a missing key, a non-string or a blank value all give null.
        if (params == null || !params.has(PARAM)) return null;
        JsonElement value = params.get(PARAM);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return null;
        String id = value.getAsString().trim();
        return id.isEmpty() ? null : id;
    }
}
