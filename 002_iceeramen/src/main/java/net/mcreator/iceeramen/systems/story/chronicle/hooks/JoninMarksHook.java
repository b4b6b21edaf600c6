/*
 * Grants Jonin promotion marks and finishes the step at once. Its only parameter is an optional
 * source label that is handed to the grant.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;

/**
 * Grants the Jonin promotion marks (unless the player has the chronicle.record flag),
 * then completes immediately.
 */
public final class JoninMarksHook implements ChronicleHooks.Hook {

	public static final String ID = "jonin_marks";
	static final String DEFAULT_SOURCE = "Jonin Promotion";

	/**
	 * Accepts only "source", which must be a non-blank string; any other key, or a non-string or
	 * blank source, is reported.
	 */
	@Override
	public List<String> validate(JsonObject params) {
		List<String> problems = new ArrayList<>();
		for (Map.Entry<String, JsonElement> entry : params.entrySet())
			if (!"source".equals(entry.getKey()))
				problems.add("unknown key " + entry.getKey() + " (allowed: source)");
			else if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()
					|| entry.getValue().getAsString().trim().isEmpty())
				problems.add("source must be a non-empty text");
		return problems;
	}

	/**
	 * Always returns "+", whether or not marks were granted. If the source lookup yields null,
	 * DEFAULT_SOURCE is used.
	 */
	@Override
	@Nullable
	public String tick(ChronicleHooks.Context c) {
		if (!ChronicleHookAccess.hasFlag(c.player, "chronicle.record")) {
			String source = WrittenTestHook.text(c.params, "source", DEFAULT_SOURCE);
			JoninTrialStorySystem.grantChroniclePromotionMarks(c.player, source == null ? DEFAULT_SOURCE : source);
		}
		return "+";
	}
}
