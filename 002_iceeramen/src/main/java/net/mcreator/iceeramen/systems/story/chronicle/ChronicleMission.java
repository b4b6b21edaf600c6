/*
 * Parses and checks one mission of a chronicle arc from JSON, throwing ChronicleJson.DataException
 * with the JSON path of the first bad value. The mission constructor reads its own keys and copies
 * the arc's id, kind, village and act. It then builds each Step in list order and, only once every
 * step exists, checks the step jump graph. Each Step switches on its StepType to read
 * type-specific keys and nested Choice, Case, Actor and Ambush objects, while Rewards holds the
 * payout. Mission and steps also derive lang keys from their ids, and step(), following() and
 * jumpTargets() let callers walk the step chain.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * <b>One mission</b> of a chronicle arc, parsed from JSON.
 * <p>
 * Step ids must be unique within the mission, and every jump must name one of its steps or {@link #END}.
 * </p>
 */
public final class ChronicleMission
{
	/**
	 * A mission's optional "rank" and a reward's "story_rank" both parse into these constants;
	 * either is null when its key is absent.
	 */
	public enum Rank { ACADEMY_STUDENT, GENIN, CHUNIN, JONIN }

	/**
	 * The type decides which extra keys a step may carry (see allowedKeys) and which of Step's
	 * type-specific fields its constructor fills. REACH, MEMORY_ENTER and MEMORY_EXIT add no keys
	 * beyond the common ones.
	 */
	public enum StepType
	{
		DIALOGUE,
		REACH,
		INTERACT,
		BOSS,
		ELIMINATE,
		WAIT,
		BRANCH,
		CAST,
		ESCORT,
		MEMORY_ENTER,
		MEMORY_EXIT,
		TRAVEL,
		SCENE,
		CHASE,
		HOOK
	}

	/**
	 * Read with ChronicleJson.id. It is also the prefix of every step's lang keys, because each
	 * Step is given this id as its mission.
	 */
	public final String id;
	/** Id of the arc this mission belongs to. */
	public final String arc;
	/**
	 * Kind, village and act are copied from the owning arc, not read from the mission JSON, so
	 * every mission of an arc shares them.
	 */
	public final ChronicleArc.Kind kind;
	@Nullable public final String village;
	@Nullable public final String act;
	/**
	 * Position of the mission in its arc's list, as passed in by the arc.
	 */
	public final int order;

	/** Ids of the missions this one follows. */
	public final List<String> after;
	@Nullable public final Rank rank;
	/**
	 * Read as plain strings; unlike step and reward flags they do not go through flagList's
	 * character check.
	 */
	public final List<String> flags;
	public final List<String> notFlags;

	/** Mission level, 1-100. */
	public final int level;
	/** Duty window (0-12), {@code -1} when the mission has none. */
	public final int dutyMin, dutyMax;

	/**
	 * Unmodifiable, 1 to 40 entries. A step's index equals its position here, which following()
	 * relies on.
	 */
	public final List<Step> steps;
	/**
	 * Rewards.NONE when the "rewards" key is absent, so this is never null.
	 */
	public final Rewards rewards;

	/** Cross-mission requirements beyond {@link #after} - see {@link ChronicleRequirements}. */
	public final ChronicleRequirements requires;

	/**
	 * Order matters: unknown keys are refused before anything is read, and the step graph is
	 * checked last because it needs every step built. previousId is the id of the mission listed
	 * just before this one in the arc, or null for the first mission.
	 */
	ChronicleMission(JsonObject json, ChronicleArc arc, int index, @Nullable String previousId, String path)
	{
		// Any key outside this set fails the whole mission, so a misspelt key cannot be silently
		// ignored.
		ChronicleJson.onlyKeys(json, ChronicleJson.keys("id", "after", "rank", "flags", "not_flags", "level", "steps",
				"rewards", "duty", "requires"), path);
		this.requires = ChronicleJson.has(json, "requires")
				? ChronicleRequirements.parse(ChronicleJson.object(json.get("requires"), path + ".requires"), path + ".requires")
				: ChronicleRequirements.NONE;
		this.id = ChronicleJson.id(json, "id", path);
		this.arc = arc.id;
		this.kind = arc.kind;
		this.village = arc.village;
		this.act = arc.act;
		this.order = index;

		/* An omitted "after" defaults to the mission listed before it; writing "after" out overrides that. */
		if (json.has("after"))
			this.after = ChronicleJson.strings(json, "after", path);
		else
			this.after = previousId == null ? Collections.emptyList() : Collections.singletonList(previousId);

		// Absent "rank" leaves null; when the key is present it is parsed into a Rank constant.
		this.rank = ChronicleJson.has(json, "rank") ? ChronicleJson.enumValue(json, "rank", Rank.class, null, path) : null;
		this.flags = ChronicleJson.strings(json, "flags", path);
		this.notFlags = ChronicleJson.strings(json, "not_flags", path);
		// Defaults to 1 when "level" is left out.
		this.level = ChronicleJson.integer(json, "level", 1, 1, 100, path);

		// With "duty" present, max defaults to min and may not be below it. For example, {"min":
		// 3} gives 3..3, and {"min": 3, "max": 8} gives 3..8. Without "duty" both ends are -1.
		if (ChronicleJson.has(json, "duty"))
		{
			JsonObject duty = ChronicleJson.object(json.get("duty"), path + ".duty");
			ChronicleJson.onlyKeys(duty, ChronicleJson.keys("min", "max"), path + ".duty");
			this.dutyMin = ChronicleJson.integer(duty, "min", 0, 0, 12, path + ".duty");
			this.dutyMax = ChronicleJson.integer(duty, "max", dutyMin, dutyMin, 12, path + ".duty");
		}
		else
			this.dutyMin = this.dutyMax = -1;

		// The step count is bounded on both sides: an empty array and one with more than 40
		// entries are both refused.
		JsonArray itemArray = ChronicleJson.array(json, "steps", path);
		if (itemArray.size() == 0)
			throw new ChronicleJson.DataException(path + ".steps", "needs at least one step");
		if (itemArray.size() > 40)
			throw new ChronicleJson.DataException(path + ".steps", "at most 40 steps");
		List<Step> out = new java.util.ArrayList<>();
		for (int i = 0; i < itemArray.size(); i++)
			out.add(new Step(id, i, itemArray.get(i), path + ".steps[" + i + "]"));
		this.steps = Collections.unmodifiableList(out);
		this.rewards = ChronicleJson.has(json, "rewards")
				? new Rewards(ChronicleJson.object(json.get("rewards"), path + ".rewards"), path + ".rewards")
				: Rewards.NONE;

		// This must stay after this.steps is assigned, since the check iterates that field.
		checkStepGraph(path);
	}

	/** Step ids must be unique, and every jump must name a step of this mission or {@link #END}. */
	private void checkStepGraph(String path)
	{
		// Map.put returns the earlier entry for a repeated id, which is how a duplicate is caught
		// on the first pass. The second pass can then check targets by key lookup.
		Map<String, Step> byId = new LinkedHashMap<>();
		for (Step step : steps)
			if (byId.put(step.id, step) != null)
				throw new ChronicleJson.DataException(path + ".steps", "duplicate step id " + step.id);
		// For example, a step "talk" with next "fight" and no step "fight" in the list fails at
		// path.steps.talk. A target of END is always accepted.
		for (Step step : steps)
			for (String target : step.jumpTargets())
				if (!END.equals(target) && !byId.containsKey(target))
					throw new ChronicleJson.DataException(path + ".steps." + step.id, "jumps to unknown step " + target);
	}

	/** The reserved jump target that ends a mission. */
	public static final String END = "END";

	/**
	 * For mission id m1 these give "chronicle.mission.m1" and "chronicle.mission.m1.summary".
	 */
	public String titleKey()   { return "chronicle.mission." + id; }
	public String summaryKey() { return "chronicle.mission." + id + ".summary"; }

	/**
	 * Linear scan over at most 40 steps. Returns null both for a null id and for an id with no
	 * matching step.
	 */
	@Nullable
	public Step step(@Nullable String stepId)
	{
		if (stepId == null) return null;
		for (Step step : steps) if (step.id.equals(stepId)) return step;
		return null;
	}

	/** The step after {@code finished}, by listed order, or null after the last one. */
	@Nullable
	public Step following(Step finished)
	{
		// Goes by list position and ignores next, choices and cases. For example, with 3 steps,
		// finishing index 2 gives next = 3, which is not below 3, so the result is null.
		int next = finished.index + 1;
		return next < steps.size() ? steps.get(next) : null;
	}

	/** Every lang key this mission needs. */
	public List<String> langKeys()
	{
		// Title and summary come first, then each step's keys in list order. Speaker keys are
		// deduplicated only within a step, so two steps with the same speaker both contribute that
		// key.
		List<String> out = new java.util.ArrayList<>();
		out.add(titleKey());
		out.add(summaryKey());
		for (Step step : steps) out.addAll(step.langKeys());
		return out;
	}

	/** One step of a mission. */
	public static final class Step
	{
		/**
		 * Id of the owning mission, used only to build this step's lang keys.
		 */
		public final String mission;
		/**
		 * Position in the mission's step list, set by the mission constructor.
		 */
		public final int index;
		public final String id;
		/**
		 * Required; a step with no "type" fails right after its id is read.
		 */
		public final StepType type;
		/**
		 * Site id read from "at". REACH, INTERACT, ELIMINATE, TRAVEL, ESCORT and CHASE refuse to
		 * parse without it.
		 */
		@Nullable public final String at;
		/**
		 * Allowed on every step type; defaults to 0 and ranges 0 to 96.
		 */
		public final int radius;
		public final List<String> setFlags;
		public final List<String> clearFlags;
		/** Step to jump to - {@link ChronicleMission#END} to finish. */
		@Nullable public final String next;

		// DIALOGUE
		public final List<String> speakers;
		/**
		 * Either empty or 2 to 4 entries with distinct ids; only DIALOGUE fills it.
		 */
		public final List<Choice> choices;
		/** The NPC or animal the step puts in front of the player. */
		@Nullable public final Actor actor;
		// BOSS / SCENE
		@Nullable public final String fight;
		/**
		 * Optional on BOSS and SCENE; null for every other type.
		 */
		@Nullable public final String variant;
		@Nullable public final String mode;         // shinobi | legend
		/**
		 * Defaults to 100 for every type. Only BOSS, SCENE, ELIMINATE and ESCORT read it, in the
		 * range 20 to 2400.
		 */
		public final int retryTicks;
		// ELIMINATE
		@Nullable public final String template;
		/**
		 * Defaults to 1. ELIMINATE reads it in 1 to 12 and CAST in 1 to 20.
		 */
		public final int count;
		/**
		 * ELIMINATE only, -20 to 20, default 0.
		 */
		public final int levelOffset;
		// WAIT / TRAVEL
		public final int ticks;
		/**
		 * WAIT only; when present it must be exactly "work".
		 */
		@Nullable public final String pose;
		// BRANCH
		public final List<Case> cases;
		/**
		 * BRANCH's "else" target, or null; it is checked as a jump target like the cases' next
		 * values.
		 */
		@Nullable public final String otherwise;
		// CAST
		@Nullable public final String move;
		// TRAVEL / ESCORT
		@Nullable public final String to;
		// ESCORT
		@Nullable public final Ambush ambush;
		// HOOK
		@Nullable public final String hook;
		/**
		 * For HOOK steps an empty JsonObject stands in when "params" is absent, so only non-HOOK
		 * steps have null here.
		 */
		@Nullable public final JsonObject params;
		// CHASE
		public final List<String> route;   // site ids the quarry runs through, in order
		/**
		 * CHASE only; defaults to 7 and ranges 3 to 24.
		 */
		public final int flee;
		/**
		 * Read from the key "catch", default 2, range 1 to 5.
		 */
		public final int catchRadius;      // close enough to take

		/**
		 * Type-specific values are first collected in locals with defaults and assigned to the
		 * final fields at the end. That way each final field is set exactly once, whichever switch
		 * branch runs.
		 */
		Step(String mission, int index, JsonElement source, String path)
		{
			JsonObject json = ChronicleJson.object(source, path);
			this.mission = mission;
			this.index = index;
			this.id = ChronicleJson.id(json, "id", path);
			// The regex already forbids upper case, so equalsIgnoreCase is what catches "end",
			// which would otherwise read like the reserved target.
			if (!id.matches("[a-z0-9_]+") || END.equalsIgnoreCase(id))
				throw new ChronicleJson.DataException(path + ".id", "step ids use a-z, 0-9 and '_' (and are not " + END + ")");
			// Later error paths name the step. For example, "m.steps[0]" with id "talk" becomes
			// "m.steps[0](talk)".
			path = path + "(" + id + ")";

			// The key check below depends on the type, so the type has to be read first.
			this.type = ChronicleJson.enumValue(json, "type", StepType.class, null, path);
			if (type == null) throw new ChronicleJson.DataException(path + ".type", "is required");
			// Each type permits COMMON plus its own keys; for example, "ticks" on a REACH step is
			// refused here.
			ChronicleJson.onlyKeys(json, allowedKeys(type), path);

			this.at = ChronicleJson.has(json, "at") ? ChronicleJson.string(json, "at", path) : null;
			this.radius = ChronicleJson.integer(json, "radius", 0, 0, 96, path);
			this.setFlags = flagList(json, "set_flags", path);
			this.clearFlags = flagList(json, "clear_flags", path);
			this.next = ChronicleJson.has(json, "next") ? ChronicleJson.string(json, "next", path) : null;

			List<String> pageSpeakers = new java.util.ArrayList<>();
			List<Choice> choiceList = new java.util.ArrayList<>();
			List<Case> caseList = new java.util.ArrayList<>();
			List<String> routeList = new java.util.ArrayList<>();
			// These defaults are what every type that does not read a field keeps, e.g. count 1,
			// retryTicks 100, flee 7, catchRadius 2.
			String fight = null, variant = null, mode = null, template = null, otherwise = null, move = null, to = null;
			@Nullable Actor actor = null; @Nullable Ambush ambush = null; @Nullable String hook = null; @Nullable JsonObject params = null;
			int count = 1, levelOffset = 0, ticks = 0, retryTicks = 100, flee = 7, catchRadius = 2;
			@Nullable String pose = null;

			switch (type)
			{
				case DIALOGUE ->
				{
					// Fills pageSpeakers with one speaker id per page, so speakers.size() is the
					// page count.
					parseSpeakers(json, pageSpeakers, path);
					if (ChronicleJson.has(json, "actor"))
						actor = new Actor(json.get("actor"), path + ".actor");
					JsonArray array = ChronicleJson.array(json, "choices", path);
					// Sizes 1 and above 4 are refused, so a dialogue has either no choices or 2 to
					// 4.
					if (array.size() == 1 || array.size() > 4)
						throw new ChronicleJson.DataException(path + ".choices", "use 2-4 choices, or none");
					for (int i = 0; i < array.size(); i++)
					{
						Choice choice = new Choice(array.get(i), path + ".choices[" + i + "]");
						// A quadratic scan is enough here, as there are at most four choices.
						for (Choice other : choiceList)
							if (other.id.equals(choice.id))
								throw new ChronicleJson.DataException(path + ".choices[" + i + "]", "duplicate choice " + choice.id);
						choiceList.add(choice);
					}
				}
				case REACH ->
				{
					// Nothing beyond the common keys is read; REACH only insists on the site.
					if (at == null) throw new ChronicleJson.DataException(path + ".at", "REACH needs a site");
				}
				case INTERACT ->
				{
					// Actor throws "is required" when json.get returns null, so INTERACT, ESCORT
					// and CHASE all demand an actor.
					actor = new Actor(json.get("actor"), path + ".actor");
					if (at == null) throw new ChronicleJson.DataException(path + ".at", "INTERACT needs a site for its actor");
				}
				case BOSS, SCENE ->
				{
					// "fight" is required, "variant" and "mode" are optional.
					fight = ChronicleJson.id(json, "fight", path);
					variant = ChronicleJson.has(json, "variant") ? ChronicleJson.id(json, "variant", path) : null;
					// Mode is lower-cased before the check, so "Legend" is stored as "legend" and
					// accepted.
					mode = ChronicleJson.has(json, "mode") ? ChronicleJson.string(json, "mode", path).toLowerCase(java.util.Locale.ROOT) : null;
					if (mode != null && !mode.matches("shinobi|legend"))
						throw new ChronicleJson.DataException(path + ".mode",
								"must be shinobi or legend (the Hero mode was removed)");
					retryTicks = ChronicleJson.integer(json, "retry_ticks", 100, 20, 2400, path);
				}
				case ELIMINATE ->
				{
					// ELIMINATE reads its template, count, level offset and retry delay, and
					// requires "at" as the spawn site.
					template = ChronicleJson.id(json, "template", path);
					count = ChronicleJson.integer(json, "count", 1, 1, 12, path);
					levelOffset = ChronicleJson.integer(json, "level_offset", 0, -20, 20, path);
					retryTicks = ChronicleJson.integer(json, "retry_ticks", 100, 20, 2400, path);
					if (at == null) throw new ChronicleJson.DataException(path + ".at", "ELIMINATE needs a site to spawn at");
				}
				case WAIT ->
				{
					// The default 0 is never kept: if "ticks" is absent the check right after
					// rejects the step.
					ticks = ChronicleJson.integer(json, "ticks", 0, 1, 72000, path);
					if (!ChronicleJson.has(json, "ticks"))
						throw new ChronicleJson.DataException(path + ".ticks", "is required");
					if (ChronicleJson.has(json, "pose"))
					{
						pose = ChronicleJson.string(json, "pose", path);
						// Unlike mode, pose is compared as written, so "Work" fails.
						if (!"work".equals(pose))
							throw new ChronicleJson.DataException(path + ".pose", "must be work (or left out)");
					}
				}
				case BRANCH ->
				{
					// Each case needs its own "next". These targets, and "else", are checked
					// against the step ids later by checkStepGraph.
					JsonArray array = ChronicleJson.array(json, "cases", path);
					if (array.size() == 0)
						throw new ChronicleJson.DataException(path + ".cases", "needs at least one case");
					for (int i = 0; i < array.size(); i++)
						caseList.add(new Case(array.get(i), path + ".cases[" + i + "]"));
					otherwise = ChronicleJson.has(json, "else") ? ChronicleJson.string(json, "else", path) : null;
				}
				case CAST ->
				{
					// CAST needs a "move" id; its count ranges 1 to 20.
					move = ChronicleJson.id(json, "move", path);
					count = ChronicleJson.integer(json, "count", 1, 1, 20, path);
				}
				case TRAVEL ->
				{
					// Travel runs from "at" to "to", with ticks defaulting to 40.
					if (at == null) throw new ChronicleJson.DataException(path + ".at", "TRAVEL needs a departure site");
					to = ChronicleJson.string(json, "to", path);
					ticks = ChronicleJson.integer(json, "ticks", 40, 20, 200, path);
				}
				case ESCORT ->
				{
					// The ambush is optional and stays null when "ambush" is left out.
					actor = new Actor(json.get("actor"), path + ".actor");
					if (at == null) throw new ChronicleJson.DataException(path + ".at",
							"ESCORT needs a site where the client waits");
					to = ChronicleJson.string(json, "to", path);
					if (ChronicleJson.has(json, "ambush"))
						ambush = new Ambush(json.get("ambush"), path + ".ambush");
					retryTicks = ChronicleJson.integer(json, "retry_ticks", 100, 20, 2400, path);
				}
				case CHASE ->
				{
					// The route entries are site ids, not step ids, so checkStepGraph does not
					// look at them.
					actor = new Actor(json.get("actor"), path + ".actor");
					if (at == null) throw new ChronicleJson.DataException(path + ".at",
							"CHASE needs a site where the quarry starts");
					JsonArray array = ChronicleJson.array(json, "route", path);
					// An empty route and one with more than 12 places are both refused.
					if (array.size() == 0 || array.size() > 12)
						throw new ChronicleJson.DataException(path + ".route", "use 1-12 places the quarry runs to");
					for (int i = 0; i < array.size(); i++)
						routeList.add(ChronicleJson.stringValue(array.get(i), path + ".route[" + i + "]"));
					// The quarry's "flee" and the player's "catch" distance are both bounded;
					// "catch" is stored as catchRadius.
					flee = ChronicleJson.integer(json, "flee", 7, 3, 24, path);
					catchRadius = ChronicleJson.integer(json, "catch", 2, 1, 5, path);
				}
				case HOOK ->
				{
					// "hook" is read as an id and then held to the same lower-case pattern as step
					// ids.
					hook = ChronicleJson.id(json, "hook", path);
					if (!hook.matches("[a-z0-9_]+"))
						throw new ChronicleJson.DataException(path + ".hook", "hook ids use a-z, 0-9 and '_'");
					// A "params" key must hold a JSON object; without it an empty object is used.
					params = ChronicleJson.has(json, "params") ? ChronicleJson.object(json.get("params"), path + ".params") : new JsonObject();
					if (ChronicleJson.has(json, "actor"))
						actor = new Actor(json.get("actor"), path + ".actor");
				}
				default -> { /* no extra fields */ }
			}

			/* Only a CHASE quarry may be an animal. */
			if (actor != null && actor.animal != null && type != StepType.CHASE)
				throw new ChronicleJson.DataException(path + ".actor.animal", "only a CHASE quarry can be an animal");

			// The final fields are assigned from the locals only after the switch and the animal
			// check have both passed.
			this.hook = hook;
			this.params = params;
			this.route = Collections.unmodifiableList(routeList);
			this.flee = flee;
			this.catchRadius = catchRadius;
			this.speakers = Collections.unmodifiableList(pageSpeakers);
			this.choices = Collections.unmodifiableList(choiceList);
			this.cases = Collections.unmodifiableList(caseList);
			this.actor = actor;
			this.fight = fight;
			this.variant = variant;
			this.mode = mode;
			this.retryTicks = retryTicks;
			this.template = template;
			this.count = count;
			this.levelOffset = levelOffset;
			this.ticks = ticks;
			this.pose = pose;
			this.otherwise = otherwise;
			this.move = move;
			this.to = to;
			this.ambush = ambush;
		}

		/** Keys legal on every step; everything else is type-specific. */
		private static final Set<String> COMMON = ChronicleJson.keys("id", "type", "at", "radius", "set_flags", "clear_flags", "next");

		/**
		 * Starts from a copy of COMMON and adds the type's keys. For example, WAIT allows the
		 * seven common keys plus "ticks" and "pose".
		 */
		private static Set<String> allowedKeys(StepType type)
		{
			List<String> keys = new java.util.ArrayList<>(COMMON);
			switch (type)
			{
				case DIALOGUE -> { keys.add("speaker"); keys.add("pages"); keys.add("actor"); keys.add("choices"); }
				case INTERACT -> keys.add("actor");
				case BOSS, SCENE -> { keys.add("fight"); keys.add("variant"); keys.add("mode"); keys.add("retry_ticks"); }
				case ELIMINATE -> { keys.add("template"); keys.add("count"); keys.add("level_offset"); keys.add("retry_ticks"); }
				case WAIT -> { keys.add("ticks"); keys.add("pose"); }
				case BRANCH -> { keys.add("cases"); keys.add("else"); }
				case CAST -> { keys.add("move"); keys.add("count"); }
				case TRAVEL -> { keys.add("to"); keys.add("ticks"); }
				case ESCORT -> { keys.add("actor"); keys.add("to"); keys.add("ambush"); keys.add("retry_ticks"); }
				case CHASE -> { keys.add("actor"); keys.add("route"); keys.add("flee"); keys.add("catch"); }
				case HOOK -> { keys.add("hook"); keys.add("params"); keys.add("actor"); }
				default -> { }  // REACH, MEMORY_*
			}
			// The list is turned back into a set through ChronicleJson.keys, the same helper that
			// builds the other key sets.
			return ChronicleJson.keys(keys.toArray(new String[0]));
		}

		/**
		 * {@code pages} is either a list of speaker ids, one per page, or a count of pages all spoken by
		 * {@code speaker}.
		 */
		private static void parseSpeakers(JsonObject json, List<String> speakers, String path)
		{
			// "speaker" is read, and so checked as an id, before the pages form is known.
			String speaker = ChronicleJson.has(json, "speaker") ? ChronicleJson.id(json, "speaker", path) : null;
			JsonElement pages = json.get("pages");
			// A JSON null counts as missing.
			if (pages == null || pages.isJsonNull())
				throw new ChronicleJson.DataException(path + ".pages", "is required");
			// Array form, e.g. ["a", "b", "a"], gives three pages spoken by a, b and a.
			if (pages.isJsonArray())
			{
				JsonArray array = pages.getAsJsonArray();
				if (array.size() == 0 || array.size() > 24)
					throw new ChronicleJson.DataException(path + ".pages", "use 1-24 pages");
				for (int i = 0; i < array.size(); i++)
				{
					String who = ChronicleJson.stringValue(array.get(i), path + ".pages[" + i + "]");
					if (!who.matches("[a-z0-9_]+"))
						throw new ChronicleJson.DataException(path + ".pages[" + i + "]", "speaker ids use a-z, 0-9 and '_'");
					speakers.add(who);
				}
				return;
			}
			// Count form, e.g. pages 3 with speaker "x", gives [x, x, x]; without "speaker" this
			// form fails.
			int count = ChronicleJson.integer(json, "pages", 1, 1, 24, path);
			if (speaker == null)
				throw new ChronicleJson.DataException(path + ".speaker", "is required when pages is a count");
			for (int i = 0; i < count; i++) speakers.add(speaker);
		}

		/**
		 * Flags may contain '.', which ids may not. Choices and Rewards reuse this check for their
		 * flags.
		 */
		private static List<String> flagList(JsonObject json, String key, String path)
		{
			List<String> out = ChronicleJson.strings(json, key, path);
			for (String flag : out)
				if (!flag.matches("[a-z0-9_.]+"))
					throw new ChronicleJson.DataException(path + "." + key, "flags use a-z, 0-9, '_' and '.': " + flag);
			return out;
		}

		/**
		 * Targets come in the order next, the choices' next values, the cases' next values, then
		 * else. A choice with no next adds nothing, while every case always adds one.
		 */
		List<String> jumpTargets()
		{
			List<String> out = new java.util.ArrayList<>();
			if (next != null) out.add(next);
			for (Choice choice : choices)
				if (choice.next != null) out.add(choice.next);
			for (Case branch : cases) out.add(branch.next);
			if (otherwise != null) out.add(otherwise);
			return out;
		}

		/**
		 * For mission m1 and step talk these give "chronicle.m1.talk", "chronicle.m1.talk.1" and
		 * "chronicle.m1.talk.choice.yes".
		 */
		public String objectiveKey() { return "chronicle." + mission + "." + id; }
		public String pageKey(int i) { return "chronicle." + mission + "." + id + "." + i; }
		public String choiceKey(String choiceId) { return "chronicle." + mission + "." + id + ".choice." + choiceId; }

		/** BRANCH and MEMORY steps have no objective line. */
		public boolean hasObjective() { return type != StepType.BRANCH && type != StepType.MEMORY_ENTER && type != StepType.MEMORY_EXIT; }

		/**
		 * Pages are numbered from 1. With speakers [a, b, a] the step gives page keys .1 to .3 and
		 * the speaker keys chronicle.speaker.a and chronicle.speaker.b once each.
		 */
		List<String> langKeys()
		{
			List<String> out = new java.util.ArrayList<>();
			if (hasObjective()) out.add(objectiveKey());
			for (int i = 1; i <= speakers.size(); i++) out.add(pageKey(i));
			for (Choice choice : choices) out.add(choiceKey(choice.id));
			/* Speaker keys are added once each, not once per page. */
			for (String speaker : speakers)
			{
				String key = "chronicle.speaker." + speaker;
				if (!out.contains(key)) out.add(key);
			}
			return out;
		}
	}

	/**
	 * One answer of a DIALOGUE step. Its id must be unique within the step and is used in the
	 * step's choice lang key.
	 */
	public static final class Choice
	{
		public final String id;
		public final List<String> setFlags;
		/** Where the chain resumes - {@link ChronicleMission#END} finishes the mission here. */
		@Nullable public final String next;

		/**
		 * A choice needs only an "id"; "set_flags" and "next" are optional.
		 */
		Choice(JsonElement source, String path)
		{
			JsonObject json = ChronicleJson.object(source, path);
			ChronicleJson.onlyKeys(json, ChronicleJson.keys("id", "set_flags", "next"), path);
			this.id = ChronicleJson.id(json, "id", path);
			this.setFlags = Step.flagList(json, "set_flags", path);
			this.next = ChronicleJson.has(json, "next") ? ChronicleJson.string(json, "next", path) : null;
		}
	}

	/**
	 * One test of a BRANCH step; "next" is required, while both flag lists are read as plain
	 * strings.
	 */
	public static final class Case
	{
		public final List<String> flags;
		public final List<String> notFlags;
		public final String next;

		Case(JsonElement source, String path)
		{
			JsonObject json = ChronicleJson.object(source, path);
			ChronicleJson.onlyKeys(json, ChronicleJson.keys("flags", "not_flags", "next"), path);
			this.flags = ChronicleJson.strings(json, "flags", path);
			this.notFlags = ChronicleJson.strings(json, "not_flags", path);
			// Read without a presence check, so a case cannot leave out its target.
			this.next = ChronicleJson.string(json, "next", path);
		}
	}

	/**
	 * Who (or, for {@link ChronicleMission.StepType#CHASE}, what) a step puts in front of the player.
	 * <p>
	 * {@code animal} is mutually exclusive with {@code template} and {@code scale}.
	 * </p>
	 */
	public static final class Actor
	{
		/** Animals a CHASE quarry may be. */
		public static final java.util.Set<String> ANIMALS = Collections.unmodifiableSet(
				new java.util.LinkedHashSet<>(java.util.Arrays.asList("cat")));

		@Nullable public final String template;
		@Nullable public final String name;
		@Nullable public final String skin;
		@Nullable public final String animal;
		public final float scale;

		/**
		 * A null source means the step JSON had no "actor", which this reports as required.
		 */
		Actor(@Nullable JsonElement source, String path)
		{
			if (source == null) throw new ChronicleJson.DataException(path, "is required");
			JsonObject json = ChronicleJson.object(source, path);
			ChronicleJson.onlyKeys(json, ChronicleJson.keys("template", "name", "skin", "animal", "scale"), path);
			// The animal comes first because it decides whether "template" and "scale" are
			// allowed.
			this.animal = ChronicleJson.has(json, "animal") ? ChronicleJson.id(json, "animal", path) : null;
			if (animal != null && !ANIMALS.contains(animal))
				throw new ChronicleJson.DataException(path + ".animal", "must be one of " + ANIMALS);
			if (animal != null && ChronicleJson.has(json, "template"))
				throw new ChronicleJson.DataException(path, "an animal quarry has no NPC template");
			if (animal != null && ChronicleJson.has(json, "scale"))
				throw new ChronicleJson.DataException(path + ".scale", "only an NPC actor can be scaled");
			// An NPC actor must name a template; an animal actor has a null template.
			this.template = animal != null ? null : ChronicleJson.id(json, "template", path);
			this.name = ChronicleJson.has(json, "name") ? ChronicleJson.id(json, "name", path) : null;
			this.skin = ChronicleJson.has(json, "skin") ? ChronicleJson.string(json, "skin", path) : null;
			// Ranges from MIN_SCALE to MAX_SCALE, default 1.0. An animal, which may not set
			// "scale", always gets 1.0.
			this.scale = (float) ChronicleJson.number(json, "scale", 1.0, MIN_SCALE, MAX_SCALE, path);
		}

		/** Smallest permitted NPC scale. */
		public static final double MIN_SCALE = 0.55;
		/** Largest permitted NPC scale, full size. */
		public static final double MAX_SCALE = 1.0;

		/**
		 * Matches only with a non-null equal template, so an animal actor never matches. The name
		 * is compared as its lang key, and a null name or skin matches only a null argument. For
		 * example, template "guard" with no name or skin matches ("guard", null, null).
		 */
		public boolean describes(@Nullable String templateId, @Nullable String entityName, @Nullable String texture)
		{
			return template != null && template.equals(templateId)
					&& java.util.Objects.equals(nameKey(), entityName)
					&& java.util.Objects.equals(skin, texture);
		}

		/**
		 * Uses the same "chronicle.speaker." prefix as dialogue speaker lang keys.
		 */
		@Nullable
		public String nameKey() { return name == null ? null : "chronicle.speaker." + name; }
	}

	/** Foes that may ambush an escort; {@code percent} is the chance they appear. */
	public static final class Ambush
	{
		/**
		 * Required; the other fields have defaults.
		 */
		public final String template;
		public final int count;
		public final int levelOffset;
		public final int percent;

		/**
		 * Count 1 to 8, level offset -20 to 20, percent 5 to 95 with default 50.
		 */
		Ambush(JsonElement source, String path)
		{
			JsonObject json = ChronicleJson.object(source, path);
			ChronicleJson.onlyKeys(json, ChronicleJson.keys("template", "count", "level_offset", "percent"), path);
			this.template = ChronicleJson.id(json, "template", path);
			this.count = ChronicleJson.integer(json, "count", 1, 1, 8, path);
			this.levelOffset = ChronicleJson.integer(json, "level_offset", 0, -20, 20, path);
			this.percent = ChronicleJson.integer(json, "percent", 50, 5, 95, path);
		}
	}

	public static final class Rewards
	{
		/**
		 * Shared instance used for missions without "rewards"; isEmpty() is true for it.
		 */
		static final Rewards NONE = new Rewards();

		public final double xpLevels;
		public final int ryo;
		public final int jutsuPoints;
		public final List<String> flags;
		@Nullable public final Rank storyRank;
		public final Map<String, Integer> items;

		/**
		 * All values are zero or empty, matching what a parsed "rewards": {} would give.
		 */
		private Rewards() { this.xpLevels = 0; this.ryo = 0; this.jutsuPoints = 0; this.flags = Collections.emptyList(); this.storyRank = null; this.items = Collections.emptyMap(); }

		Rewards(JsonObject json, String path)
		{
			ChronicleJson.onlyKeys(json, ChronicleJson.keys("xp_levels", "ryo", "jp", "flags", "story_rank", "items"), path);
			// A double, so fractional levels such as 0.5 are allowed, up to 5.
			this.xpLevels = ChronicleJson.number(json, "xp_levels", 0, 0, 5, path);
			this.ryo = ChronicleJson.integer(json, "ryo", 0, 0, 1000000, path);
			this.jutsuPoints = ChronicleJson.integer(json, "jp", 0, 0, 20, path);
			this.flags = Step.flagList(json, "flags", path);
			this.storyRank = ChronicleJson.has(json, "story_rank") ? ChronicleJson.enumValue(json, "story_rank", Rank.class, null, path) : null;
			Map<String, Integer> out = new LinkedHashMap<>();
			if (ChronicleJson.has(json, "items"))
			{
				JsonObject itemJson = ChronicleJson.object(json.get("items"), path + ".items");
				for (Map.Entry<String, JsonElement> entry : itemJson.entrySet())
				{
					// Keys must carry the iceeramen namespace, e.g. "iceeramen:some_item": 3. Each
					// count is 1 to 64 and defaults to 1.
					if (!entry.getKey().matches("iceeramen:[a-z0-9_./\\-]+"))
						throw new ChronicleJson.DataException(path + ".items." + entry.getKey(), "must be an iceeramen: item id");
					out.put(entry.getKey(), ChronicleJson.integer(itemJson, entry.getKey(), 1, 1, 64, path + ".items"));
				}
			}
			// The LinkedHashMap keeps items in the order the JSON lists them.
			this.items = Collections.unmodifiableMap(out);
		}

		/**
		 * True for NONE and for any parsed rewards whose values are all zero or empty.
		 */
		public boolean isEmpty()
		{
			return xpLevels <= 0 && ryo <= 0 && jutsuPoints <= 0 && flags.isEmpty() && storyRank == null && items.isEmpty();
		}
	}
}
