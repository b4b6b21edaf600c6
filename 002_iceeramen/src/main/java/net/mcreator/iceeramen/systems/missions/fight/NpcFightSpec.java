/*
 * Turns one merged JSON object for an NPC fight into an immutable, validated model. The private
 * constructor reads each section in a fixed order through the NpcFightJson helpers, filling in
 * defaults and rejecting keys outside that section's allowed set. Each nested section (phases,
 * adds, win, rules, combos, telegraphs and others) is built by its own nested class, whose
 * constructor checks only its own fields. Once every section exists, crossCheck compares ids
 * across sections. Errors are thrown as NpcFightJson.ScriptException with a dotted path such as
 * path.phases[2].hp, and callers then read the public final fields and derived helpers like
 * effectiveCr, challenge, referencedMoves and WinSpec.health.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.progression.SusanooType;

/**
 * An NPC fight's data model, parsed and validated at load time: every field gets its default,
 * cross-references (bark keys, add ids, combo ids) are checked, and unknown keys are rejected.
 */
public final class NpcFightSpec {
	/** Health and damage multipliers plus a challenge-rating offset per power layer. */
	public enum Power {
		/**
		 * RESTRAINED is the one layer that lowers stats (60% health, 80% damage, CR -3);
		 * REANIMATED keeps stats but adds 2 CR. Example: cr 40 with level_offset 0 gives
		 * effectiveCr 37 under RESTRAINED and 42 under REANIMATED.
		 */
		FULL(1.0, 1.0, 0), RESTRAINED(0.6, 0.8, -3), REANIMATED(1.0, 1.0, 2), MEMORY(1.0, 1.0, 0);

		/**
		 * Multipliers applied on top of the script's own stats.health and stats.damage in
		 * effectiveHealthScale and effectiveDamageScale; speed has no per-layer multiplier.
		 */
		public final double health, damage;
		/**
		 * Added to cr and levelOffset in effectiveCr before the 1–150 clamp.
		 */
		public final int crOffset;

		Power(double health, double damage, int crOffset) {
			this.health = health;
			this.damage = damage;
			this.crOffset = crOffset;
		}
	}

	/**
	 * WinSpec requires ticks for SURVIVE and WITNESS, count for LAND_HITS, RELEASES, SUBSTITUTIONS
	 * and CLONES, hp for REDUCE_TO and CLONES, and an add id for PROTECT; DEFEAT and DEFEAT_ALL
	 * need no extra field. crossCheck adds the rules that depend on adds, phases and moves.
	 */
	public enum WinType {
		DEFEAT, DEFEAT_ALL, SURVIVE, REDUCE_TO, LAND_HITS, PROTECT,
		RELEASES, SUBSTITUTIONS, WITNESS, CLONES
	}

	/**
	 * parseFails requires ticks for TIMEOUT and count for PHANTOM_HITS, and crossCheck requires an
	 * add with role ALLY for ALLIES_DOWN; the other types carry no extra data.
	 */
	public enum FailType {
		OWNER_DEATH, PROTECTED_DEAD, TIMEOUT, LEFT_ARENA, PHANTOM_HITS, ALLIES_DOWN
	}

	/**
	 * Written under the "do" key of an on_enter entry; EventSpec checks a different field per
	 * type: key for BARK, ticks 1–60 for INVULNERABLE, to for HEAL, flag for SET_FLAG, add for
	 * SUMMON, outcome for END and move for CAST.
	 */
	public enum EventType {
		BARK, INVULNERABLE, HEAL, SET_FLAG, SUMMON, END, CAST
	}

	/**
	 * The constructor limits on_floor to LOSS or LOSS_SCRIPTED, while an END event may name any of
	 * these outcomes.
	 */
	public enum Outcome {
		WIN,
		LOSS,
		EXIT,
		LOSS_SCRIPTED,
		ABORT
	}

	/** Upper bound for an INVULNERABLE event's ticks. */
	public static final int MAX_INVULNERABLE_TICKS = 60;
	public static final int MAX_ADDS_ALIVE = 6;
	/** Upper bound for the number of lines a bark key may have. */
	public static final int MAX_BARK_LINES = 6;

	/** Bark keys: one segment, optionally followed by one more dot-separated segment. */
	static final Pattern BARK_KEY = Pattern.compile("[a-z0-9_]+(\\.[a-z0-9_]+)?");
	/**
	 * Each *_KEYS set lists the keys onlyKeys accepts for one JSON object, so a misspelt key fails
	 * the load rather than quietly leaving a field at its default. A new JSON field must be added
	 * to the matching set as well as read in its constructor.
	 */
	private static final Set<String> PROFILE_KEYS = NpcFightJson.keys(
			"speed", "range", "retreat_inside", "melee_window", "ranged_window",
			"hop_cooldown", "signature_weight");
	private static final Set<String> STATS_KEYS = NpcFightJson.keys("health", "damage", "speed");
	private static final Set<String> CHALLENGE_KEYS =
			NpcFightJson.keys("cr", "scale_up", "scale_down", "floor_level", "caps");
	private static final Set<String> CAPS_KEYS = NpcFightJson.keys("pace", "elite", "adds", "phase_shift");
	private static final Set<String> ARENA_KEYS = NpcFightJson.keys("radius", "leave_grace_ticks");
	private static final Set<String> GAP_CLOSE_KEYS = NpcFightJson.keys("jump", "substitute", "kite_ticks");
	private static final Set<String> SUBSTITUTION_KEYS = NpcFightJson.keys(
			"chance", "hit_ratio", "below_hp", "distance", "adds");
	private static final Set<String> PHASE_KEYS = NpcFightJson.keys(
			"id", "name", "hp", "moves", "add_moves", "signature", "timing",
			"damage_scale", "skin", "eyes", "on_enter", "susanoo");
	private static final Set<String> SUSANOO_KEYS = NpcFightJson.keys("stage", "type", "color");
	private static final Set<String> TIMING_KEYS = NpcFightJson.keys("recovery", "cooldown");
	private static final Set<String> EVENT_KEYS =
			NpcFightJson.keys("do", "key", "ticks", "to", "flag", "add", "count", "outcome", "move");
	private static final Set<String> ADD_KEYS = NpcFightJson.keys("template", "count", "level_offset", "role", "skin",
			"name", "downed", "modes", "yields", "scale", "watching", "weapon");
	/**
	 * Shared bounds for the boss's own scale and AddSpec.scale; both default to 1.0, the top of
	 * the range.
	 */
	public static final double MIN_SCALE = 0.55, MAX_SCALE = 1.0;
	private static final Set<String> WIN_KEYS = NpcFightJson.keys(
			"type", "ticks", "hp", "count", "window", "add", "exit", "allow_last_phase_skip", "move",
			"timeline", "spacing");
	private static final Set<String> KEYFRAME_KEYS = NpcFightJson.keys("at", "boss", "allies", "bark",
			"cast", "kill");
	private static final Set<String> CAST_CUE_KEYS = NpcFightJson.keys("by", "move");
	private static final Set<String> EXIT_KEYS = NpcFightJson.keys("bark", "despawn_ticks");
	private static final Set<String> FAIL_KEYS = NpcFightJson.keys("type", "ticks", "count");
	private static final Set<String> TELEGRAPH_KEYS = NpcFightJson.keys("windup", "lock_aim", "interrupt", "mobile");
	private static final Set<String> RULE_KEYS = NpcFightJson.keys("if", "then", "chance");
	private static final Set<String> RULE_IF_KEYS = NpcFightJson.keys(
			"distance_min", "distance_max", "target_guarding", "target_airborne", "target_in_water",
			"target_hp_below", "target_hp_above", "self_hp_below", "target_cast_within",
			"target_cast_move", "target_rooted", "phase", "los");
	private static final Set<String> RULE_THEN_KEYS =
			NpcFightJson.keys("boost", "x", "suppress", "prefer", "combo", "bark");
	private static final Set<String> COMBO_KEYS = NpcFightJson.keys("cooldown", "weight", "range", "steps");
	private static final Set<String> STEP_KEYS = NpcFightJson.keys("move", "wait", "repeat", "gap", "only_if", "bark");
	/** Upper bound for a telegraph's windup: 80 ticks = 4 seconds. */
	public static final int MAX_WINDUP_TICKS = 80;

	/**
	 * Given by the caller, not read from JSON; barkKey builds translation keys from it.
	 */
	public final String character;

	/**
	 * Given by the caller and stored unchanged; nothing in this class reads it after construction.
	 */
	public final String variant;
	public final String template;
	@Nullable
	public final String name;
	public final String color;
	@Nullable
	public final NpcCombatProfile.Style style;
	@Nullable
	public final ProfileSpec profile;
	/**
	 * Read from the optional stats object with 1.0 defaults and bounds of 0.05–20, 0.05–10 and
	 * 0.25–3. Only health and damage are combined with the power layer; speedScale is used as
	 * read.
	 */
	public final double healthScale, damageScale, speedScale;
	/** Challenge rating 1–150. Effective CR = cr + level_offset + the power layer's crOffset,
	 *  clamped to 1–150. */
	public final int cr;
	/**
	 * Defaults 0.6 and 0.25, both bounded to 0–1; passed unchanged into the Challenge built by
	 * challenge().
	 */
	public final double scaleUp, scaleDown;
	/**
	 * Defaults to 1 and is bounded to 1–100; passed through challenge().
	 */
	public final int floorLevel;
	public final StoryScalingPolicy.Caps caps;
	/**
	 * Read from the top level, not from challenge, with bounds -30..30; it shifts effectiveCr but
	 * not the raw cr field.
	 */
	public final int levelOffset;
	public final Power power;
	public final boolean bossBar;
	/** Ordered by strictly decreasing hp threshold; the first phase starts at 1.0. */
	public final List<PhaseSpec> phases;
	/** Bark key → number of lines (1–6). */
	public final Map<String, Integer> barks;
	public final Map<String, AddSpec> adds;
	public final WinSpec win;
	public final List<FailSpec> fails;
	/**
	 * Defaults to true when no_fail is absent and is read independently of the fails list, so a
	 * script with fail conditions still reports noFail true unless it sets no_fail to false.
	 */
	public final boolean noFail;
	/** LOSS or LOSS_SCRIPTED. */
	public final Outcome onFloor;
	/**
	 * Radius defaults to 48 blocks within 8–128; leaveGraceTicks defaults to 100, which is 5
	 * seconds at the 20 ticks per second implied by MAX_WINDUP_TICKS.
	 */
	public final double arenaRadius;
	public final int leaveGraceTicks;
	/** Move name → its telegraph. */
	public final Map<String, TelegraphSpec> telegraphs;
	/**
	 * Keyed by combo id, which must match NpcFightScript.ID; rules name combos by these keys and
	 * crossCheck rejects unknown ones.
	 */
	public final Map<String, ComboSpec> combos;
	/**
	 * Kept in script order, with at most 24 entries.
	 */
	public final List<RuleSpec> rules;
	/** move → param → value; booleans are stored as 1.0 / 0.0. */
	public final Map<String, Map<String, Double>> moveParams;
	@Nullable
	public final String weapon;
	@Nullable
	public final GapCloseSpec gapClose;
	/** null = no substitution block. */
	@Nullable
	public final SubstitutionSpec substitution;
	/** Stature, 0.55–1.0 (see MIN_SCALE/MAX_SCALE). */
	public final double scale;

	/**
	 * Missing optional sections are replaced by empty JsonObjects so their defaults still pass
	 * through the same onlyKeys and range checks. Field order matters only for crossCheck, which
	 * runs last because it reads phases, barks, adds, win, fails, combos and rules together.
	 */
	private NpcFightSpec(String character, String variant, JsonObject json, String path) {
		this.character = character;
		this.variant = variant;
		template = NpcFightJson.string(json, "template", path);
		name = NpcFightJson.string(json, "name", null, path);
		color = NpcFightJson.string(json, "color", "gold", path);
		style = NpcFightJson.enumValue(json, "style", NpcCombatProfile.Style.class, null, path);
		profile = NpcFightJson.has(json, "profile")
				? new ProfileSpec(NpcFightJson.object(json.get("profile"), path + ".profile"), path + ".profile")
				: null;
		var statsPath = path + ".stats";
		// With no stats block, the empty object passes onlyKeys and all three scales take their
		// 1.0 default.
		var stats = NpcFightJson.has(json, "stats") ? NpcFightJson.object(json.get("stats"), statsPath) : new JsonObject();
		NpcFightJson.onlyKeys(stats, STATS_KEYS, statsPath);
		healthScale = NpcFightJson.number(stats, "health", 1.0, 0.05, 20.0, statsPath);
		damageScale = NpcFightJson.number(stats, "damage", 1.0, 0.05, 10.0, statsPath);
		speedScale = NpcFightJson.number(stats, "speed", 1.0, 0.25, 3.0, statsPath);
		var challengePath = path + ".challenge";
		var challenge = NpcFightJson.has(json, "challenge") ? NpcFightJson.object(json.get("challenge"), challengePath)
				: new JsonObject();
		NpcFightJson.onlyKeys(challenge, CHALLENGE_KEYS, challengePath);
		// Defaults to 10 and is bounded to 1–150; effectiveCr shifts and re-clamps it.
		cr = NpcFightJson.integer(challenge, "cr", 10, 1, 150, challengePath);
		scaleUp = NpcFightJson.number(challenge, "scale_up", 0.6, 0.0, 1.0, challengePath);
		scaleDown = NpcFightJson.number(challenge, "scale_down", 0.25, 0.0, 1.0, challengePath);
		floorLevel = NpcFightJson.integer(challenge, "floor_level", 1, 1, 100, challengePath);
		// Reads the nested caps object from inside challenge, not from the top level.
		caps = parseCaps(challenge, challengePath);
		levelOffset = NpcFightJson.integer(json, "level_offset", 0, -30, 30, path);
		power = NpcFightJson.enumValue(json, "power", Power.class, Power.FULL, path);
		bossBar = NpcFightJson.bool(json, "boss_bar", true, path);
		phases = parsePhases(json, path);
		barks = parseBarks(json, path);
		adds = parseAdds(json, path);
		// An absent win block is replaced by {"type": "DEFEAT"} so WinSpec still fills and
		// validates every other win field.
		win = new WinSpec(NpcFightJson.has(json, "win") ? NpcFightJson.object(json.get("win"), path + ".win")
				: defaultWin(), path + ".win");
		fails = parseFails(json, path);
		noFail = NpcFightJson.bool(json, "no_fail", true, path);
		onFloor = NpcFightJson.enumValue(json, "on_floor", Outcome.class, Outcome.LOSS, path);
		// Only these two outcomes may be used when the owner hits the floor; EXIT, WIN and ABORT
		// are rejected here even though enumValue accepts them.
		if (onFloor != Outcome.LOSS && onFloor != Outcome.LOSS_SCRIPTED)
			throw new NpcFightJson.ScriptException(path + ".on_floor", "must be LOSS or LOSS_SCRIPTED");
		var arenaPath = path + ".arena";
		var arena = NpcFightJson.has(json, "arena") ? NpcFightJson.object(json.get("arena"), arenaPath) : new JsonObject();
		NpcFightJson.onlyKeys(arena, ARENA_KEYS, arenaPath);
		arenaRadius = NpcFightJson.number(arena, "radius", 48.0, 8.0, 128.0, arenaPath);
		leaveGraceTicks = NpcFightJson.integer(arena, "leave_grace_ticks", 100, 0, 1200, arenaPath);
		telegraphs = parseTelegraphs(json, path);
		combos = parseCombos(json, path);
		rules = parseRules(json, path);
		moveParams = parseMoveParams(json, path);
		weapon = NpcFightJson.string(json, "weapon", null, path);
		gapClose = NpcFightJson.has(json, "gap_close")
				? new GapCloseSpec(NpcFightJson.object(json.get("gap_close"), path + ".gap_close"), path + ".gap_close")
				: null;
		substitution = NpcFightJson.has(json, "substitution")
				? new SubstitutionSpec(NpcFightJson.object(json.get("substitution"), path + ".substitution"),
						path + ".substitution")
				: null;
		// Stature of the boss, bounded by the same MIN_SCALE/MAX_SCALE as adds.
		scale = NpcFightJson.number(json, "scale", 1.0, MIN_SCALE, MAX_SCALE, path);
		// Must stay last: it reads fields filled by the earlier lines, and a final field still
		// unset here would be seen as null.
		crossCheck(path);
	}

	/**
	 * Package-private entry point; the object is taken as already merged, and any ScriptException
	 * from validation propagates to the caller.
	 */
	static NpcFightSpec parse(String character, String variant, JsonObject merged, String path) {
		return new NpcFightSpec(character, variant, merged, path);
	}

	/**
	 * Example: stats.health 2.0 under RESTRAINED gives 2.0 × 0.6 = 1.2.
	 */
	public double effectiveHealthScale() {
		return healthScale * power.health;
	}

	public double effectiveDamageScale() {
		return damageScale * power.damage;
	}

	/**
	 * Example: cr 2, level_offset -5, RESTRAINED (-3) sums to -6 and is clamped to 1; cr 148,
	 * level_offset 5, REANIMATED (+2) sums to 155 and is clamped to 150.
	 */
	public int effectiveCr() {
		return Math.max(1, Math.min(150, cr + levelOffset + power.crOffset));
	}

	/**
	 * Builds a new Challenge on each call, combining the clamped effective CR with the raw scaling
	 * knobs and caps.
	 */
	public StoryScalingPolicy.Challenge challenge() {
		return new StoryScalingPolicy.Challenge(effectiveCr(), scaleUp, scaleDown, floorLevel, caps);
	}

	/**
	 * Without a caps object this returns Caps.NONE itself. With one, each missing key falls back
	 * to the matching field of Caps.NONE, so a script can cap pace alone and leave elite, adds and
	 * phase shift unchanged.
	 */
	private static StoryScalingPolicy.Caps parseCaps(JsonObject challenge, String path) {
		if (!NpcFightJson.has(challenge, "caps"))
			return StoryScalingPolicy.Caps.NONE;
		var at = path + ".caps";
		var capsObject = NpcFightJson.object(challenge.get("caps"), at);
		NpcFightJson.onlyKeys(capsObject, CAPS_KEYS, at);
		var none = StoryScalingPolicy.Caps.NONE;
		// pace is a two-number range bounded to 0.6–1.3; the default pair is NONE's min and max,
		// and the returned array holds the minimum at index 0 and the maximum at index 1.
		var pace = NpcFightJson.decimalRange(capsObject, "pace", new double[] {none.paceMin, none.paceMax}, 0.6, 1.3, at);
		// Bounds: elite 0–3, adds 1–6, phase_shift 0–0.1.
		return new StoryScalingPolicy.Caps(pace[0], pace[1],
				NpcFightJson.integer(capsObject, "elite", none.eliteMax, 0, 3, at),
				NpcFightJson.integer(capsObject, "adds", none.addsMax, 1, 6, at),
				NpcFightJson.number(capsObject, "phase_shift", none.phaseShiftMax, 0.0, 0.1, at));
	}

	/** An add with no modes spawns in every mode; a null mode counts as SHINOBI. */
	public boolean spawnsIn(AddSpec add, @Nullable StoryScalingPolicy.Mode mode) {
		// Example: an add whose modes are [LEGEND] does not spawn when mode is null, because null
		// resolves to SHINOBI; an add with no modes spawns in either case.
		var resolved = mode == null ? StoryScalingPolicy.Mode.SHINOBI : mode;
		return add.modes.isEmpty() || add.modes.contains(resolved);
	}

	/**
	 * Example: character "x", key "intro" and index 2 give "story.fight.x.intro.2". The index is
	 * appended as given, with no check against the line count in barks.
	 */
	public String barkKey(String key, int index) {
		return "story.fight." + character + "." + key + "." + index;
	}

	/**
	 * Same as writing "win": {"type": "DEFEAT"}; all other win fields then take WinSpec's
	 * defaults.
	 */
	private static JsonObject defaultWin() {
		var defaults = new JsonObject();
		defaults.addProperty("type", "DEFEAT");
		return defaults;
	}

	/** Checks references between sections that each section's own parser cannot see. */
	private void crossCheck(String path) {
		// Bark and summon events may only name keys declared under barks or adds; both maps are
		// complete here because they were parsed before crossCheck ran.
		for (var phase : phases) {
			for (var event : phase.onEnter) {
				if (event.type == EventType.BARK && !barks.containsKey(event.key))
					throw new NpcFightJson.ScriptException(path + ".phases." + phase.id, "barks unknown key " + event.key);
				if (event.type == EventType.SUMMON && !adds.containsKey(event.add))
					throw new NpcFightJson.ScriptException(path + ".phases." + phase.id, "summons unknown add " + event.add);
			}
		}
		// The default fail list (OWNER_DEATH, LEFT_ARENA) never reaches this throw; it matters
		// only for scripts that list ALLIES_DOWN.
		for (var fail : fails)
			if (fail.type == FailType.ALLIES_DOWN && !hasAllies(adds))
				throw new NpcFightJson.ScriptException(path + ".fail", "ALLIES_DOWN needs an add with role ALLY");
		// The add must exist and have role PROTECTED; an ALLY or ADD with the named id fails just
		// as a missing id does.
		if (win.type == WinType.PROTECT) {
			var protectedAdd = adds.get(win.add);
			if (protectedAdd == null || protectedAdd.role != AddRole.PROTECTED)
				throw new NpcFightJson.ScriptException(path + ".win.add", "PROTECT needs an add with role PROTECTED");
		}
		// With one phase the last threshold is 1.0, and the size check skips it. Example: phases
		// at 1.0, 0.6 and 0.3 with win.hp 0.4 fail, since the fight would end at 40% before the
		// 0.3 phase; win.hp 0.3 or lower passes, as does allow_last_phase_skip.
		if (win.type == WinType.REDUCE_TO && !phases.isEmpty() && !win.allowLastPhaseSkip) {
			double lastActivation = phases.get(phases.size() - 1).hp;
			if (phases.size() > 1 && win.hp > lastActivation)
				throw new NpcFightJson.ScriptException(path + ".win.hp", "REDUCE_TO " + win.hp
						+ " ends the fight before the last phase (" + lastActivation + ") fires; set allow_last_phase_skip");
		}
		// The move may appear anywhere referencedMoves looks, including a telegraph key or a
		// rule's boost. The floor must be strictly below the last threshold: with phases 1.0 and
		// 0.5, hp 0.5 fails and 0.49 passes. With a single phase any hp passes, since win.hp tops
		// out at 0.99.
		if (win.type == WinType.CLONES) {
			if (!referencedMoves().contains("npc_shadow_clone"))
				throw new NpcFightJson.ScriptException(path + ".win", "CLONES needs the boss to cast npc_shadow_clone");
			if (!phases.isEmpty() && win.hp >= phases.get(phases.size() - 1).hp)
				throw new NpcFightJson.ScriptException(path + ".win.hp", "the CLONES floor " + win.hp
						+ " must sit below the last phase (" + phases.get(phases.size() - 1).hp + ")");
		}
		// WITNESS needs at least one ally for the boss to fight; other win types do not check
		// allies.
		if (win.type == WinType.WITNESS && !hasAllies(adds))
			throw new NpcFightJson.ScriptException(path + ".win", "WITNESS needs an add with role ALLY for the boss to fight");
		// Timeline casts may come from "boss" or any add id whatever its role, but kills must name
		// an add with role ADD; allies and protected adds are rejected as kill targets.
		for (var keyframe : win.timeline) {
			if (keyframe.bark != null && !barks.containsKey(keyframe.bark))
				throw new NpcFightJson.ScriptException(path + ".win.timeline", "unknown bark key " + keyframe.bark);
			for (var cue : keyframe.casts)
				if (!CastCue.BOSS.equals(cue.by) && !adds.containsKey(cue.by))
					throw new NpcFightJson.ScriptException(path + ".win.timeline",
							"cast by unknown actor " + cue.by + " (\"boss\" or an add id)");
			for (var kill : keyframe.kills) {
				var add = adds.get(kill);
				if (add == null || add.role != AddRole.ADD)
					throw new NpcFightJson.ScriptException(path + ".win.timeline",
							"kill names " + kill + ", which is not an enemy add of this script");
			}
		}
		// Checked for every win type, since the exit block is read even when the win is not an
		// exit-style win.
		if (win.exitBark != null && !barks.containsKey(win.exitBark))
			throw new NpcFightJson.ScriptException(path + ".win.exit.bark", "unknown bark key " + win.exitBark);
		// The index in the error path matches the rule's position in the rules array.
		for (int i = 0; i < rules.size(); i++) {
			var rule = rules.get(i);
			var at = path + ".rules[" + i + "].then";
			if (rule.combo != null && !combos.containsKey(rule.combo))
				throw new NpcFightJson.ScriptException(at + ".combo", "unknown combo " + rule.combo);
			if (rule.bark != null && !barks.containsKey(rule.bark))
				throw new NpcFightJson.ScriptException(at + ".bark", "unknown bark key " + rule.bark);
		}
		// Combo ids were checked when parsed; this checks only the bark keys their steps voice.
		for (var combo : combos.values())
			for (var step : combo.steps)
				if (step.bark != null && !barks.containsKey(step.bark))
					throw new NpcFightJson.ScriptException(path + ".combos." + combo.id, "unknown bark key " + step.bark);
	}

	/** Every move the script names anywhere: phases, events, telegraphs, combos, rules and the timeline. */
	public Set<String> referencedMoves() {
		// A LinkedHashSet keeps first-seen order and drops duplicates; the set is rebuilt on each
		// call. Phase signatures, target_cast_move, win.move and move_params keys are not added.
		var moves = new LinkedHashSet<String>();
		for (var phase : phases) {
			// Phase move lists are already cumulative, so later phases add nothing new except
			// their added moves.
			moves.addAll(phase.moves);
			for (var event : phase.onEnter)
				if (event.move != null)
					moves.add(event.move);
		}
		moves.addAll(telegraphs.keySet());
		for (var combo : combos.values())
			for (var step : combo.steps)
				if (step.move != null)
					moves.add(step.move);
		for (var rule : rules) {
			if (rule.boost != null)
				moves.add(rule.boost);
			if (rule.suppress != null)
				moves.add(rule.suppress);
			if (rule.prefer != null)
				moves.add(rule.prefer);
		}
		for (var keyframe : win.timeline)
			for (var cue : keyframe.casts)
				moves.add(cue.move);
		return moves;
	}

	/**
	 * Example: move_params {"m": {"range": 6}} gives moveParam("m", "range", 4) = 6.0; an unknown
	 * move or key returns the fallback, and a boolean param reads as 1.0 or 0.0.
	 */
	public double moveParam(String move, String key, double fallback) {
		var params = moveParams.get(move);
		Double value = params == null ? null : params.get(key);
		return value == null ? fallback : value.doubleValue();
	}

	/**
	 * Telegraph keys are move names and are not checked against NpcFightScript.ID; script order is
	 * kept through the LinkedHashMap.
	 */
	private static Map<String, TelegraphSpec> parseTelegraphs(JsonObject json, String path) {
		var result = new LinkedHashMap<String, TelegraphSpec>();
		if (NpcFightJson.has(json, "telegraphs")) {
			var object = NpcFightJson.object(json.get("telegraphs"), path + ".telegraphs");
			for (var entry : object.entrySet()) {
				var at = path + ".telegraphs." + entry.getKey();
				result.put(entry.getKey(), new TelegraphSpec(NpcFightJson.object(entry.getValue(), at), at));
			}
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Only the id format is checked here; crossCheck later checks references to these ids from
	 * rules.
	 */
	private static Map<String, ComboSpec> parseCombos(JsonObject json, String path) {
		var result = new LinkedHashMap<String, ComboSpec>();
		if (NpcFightJson.has(json, "combos")) {
			var object = NpcFightJson.object(json.get("combos"), path + ".combos");
			for (var entry : object.entrySet()) {
				var at = path + ".combos." + entry.getKey();
				if (!NpcFightScript.ID.matcher(entry.getKey()).matches())
					throw new NpcFightJson.ScriptException(at, "invalid combo id");
				result.put(entry.getKey(), new ComboSpec(entry.getKey(), NpcFightJson.object(entry.getValue(), at), at));
			}
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * An absent rules key gives an empty list, but a present value that is not an array fails.
	 */
	private static List<RuleSpec> parseRules(JsonObject json, String path) {
		var result = new ArrayList<RuleSpec>();
		if (!NpcFightJson.has(json, "rules"))
			return Collections.unmodifiableList(result);
		var element = json.get("rules");
		if (!element.isJsonArray())
			throw new NpcFightJson.ScriptException(path + ".rules", "must be a list");
		var array = element.getAsJsonArray();
		if (array.size() > 24)
			throw new NpcFightJson.ScriptException(path + ".rules", "at most 24 rules");
		for (int i = 0; i < array.size(); i++) {
			var at = path + ".rules[" + i + "]";
			result.add(new RuleSpec(NpcFightJson.object(array.get(i), at), at));
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Each move maps to its own unmodifiable param map; strings, arrays, objects and JSON null
	 * values are rejected, and booleans are stored as 1.0 or 0.0.
	 */
	private static Map<String, Map<String, Double>> parseMoveParams(JsonObject json, String path) {
		var result = new LinkedHashMap<String, Map<String, Double>>();
		if (!NpcFightJson.has(json, "move_params"))
			return Collections.unmodifiableMap(result);
		var object = NpcFightJson.object(json.get("move_params"), path + ".move_params");
		for (var entry : object.entrySet()) {
			var at = path + ".move_params." + entry.getKey();
			var params = new LinkedHashMap<String, Double>();
			for (var param : NpcFightJson.object(entry.getValue(), at).entrySet()) {
				var value = param.getValue();
				if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean())
					params.put(param.getKey(), value.getAsBoolean() ? 1.0 : 0.0);
				else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
					params.put(param.getKey(), value.getAsDouble());
				else
					throw new NpcFightJson.ScriptException(at + "." + param.getKey(), "must be a number or boolean");
			}
			result.put(entry.getKey(), Collections.unmodifiableMap(params));
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * An absent phases key is valid and yields no phases, but a present empty array is rejected.
	 * Each phase gets the previous phase's resolved moves so it can check or extend them.
	 */
	private static List<PhaseSpec> parsePhases(JsonObject json, String path) {
		if (!NpcFightJson.has(json, "phases"))
			return Collections.emptyList();
		var element = json.get("phases");
		if (!element.isJsonArray() || element.getAsJsonArray().size() == 0)
			throw new NpcFightJson.ScriptException(path + ".phases", "must be a non-empty list");
		var array = element.getAsJsonArray();
		if (array.size() > 6)
			throw new NpcFightJson.ScriptException(path + ".phases", "at most 6 phases");
		var result = new ArrayList<PhaseSpec>();
		var ids = new LinkedHashSet<String>();
		List<String> cumulative = new ArrayList<>();
		// Starting at Double.MAX_VALUE lets the first phase pass the strict-decrease check; its
		// own 1.0 rule is checked separately.
		double previousHp = Double.MAX_VALUE;
		for (int i = 0; i < array.size(); i++) {
			var phasePath = path + ".phases[" + i + "]";
			// The index lets PhaseSpec require an explicit move list on the first phase.
			var phase = new PhaseSpec(NpcFightJson.object(array.get(i), phasePath), phasePath, i, cumulative);
			if (!ids.add(phase.id))
				throw new NpcFightJson.ScriptException(phasePath + ".id", "duplicate " + phase.id);
			// Example: thresholds 1.0, 0.6, 0.6 fail on the third phase; 0.9, 0.5 fail on the
			// first.
			if (i == 0 && phase.hp != 1.0)
				throw new NpcFightJson.ScriptException(phasePath + ".hp", "the first phase must start at 1.0");
			if (phase.hp >= previousHp)
				throw new NpcFightJson.ScriptException(phasePath + ".hp", "thresholds must strictly decrease");
			previousHp = phase.hp;
			// each phase's moves already include every earlier phase's moves
			cumulative = phase.moves;
			result.add(phase);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * The value of each bark key is its line count, 1–6, with a default of 1.
	 */
	private static Map<String, Integer> parseBarks(JsonObject json, String path) {
		var result = new LinkedHashMap<String, Integer>();
		if (!NpcFightJson.has(json, "barks"))
			return Collections.unmodifiableMap(result);
		var object = NpcFightJson.object(json.get("barks"), path + ".barks");
		for (var entry : object.entrySet()) {
			if (!BARK_KEY.matcher(entry.getKey()).matches())
				throw new NpcFightJson.ScriptException(path + ".barks." + entry.getKey(), "keys must match " + BARK_KEY.pattern());
			// Reads the integer from the barks object by its own key, so the error path names
			// barks rather than the key itself.
			result.put(entry.getKey(), NpcFightJson.integer(object, entry.getKey(), 1, 1, MAX_BARK_LINES, path + ".barks"));
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Add ids must match NpcFightScript.ID; summons, timeline kills, casts and PROTECT later look
	 * adds up by these ids.
	 */
	private static Map<String, AddSpec> parseAdds(JsonObject json, String path) {
		var result = new LinkedHashMap<String, AddSpec>();
		if (!NpcFightJson.has(json, "adds"))
			return Collections.unmodifiableMap(result);
		var object = NpcFightJson.object(json.get("adds"), path + ".adds");
		for (var entry : object.entrySet()) {
			var at = path + ".adds." + entry.getKey();
			if (!NpcFightScript.ID.matcher(entry.getKey()).matches())
				throw new NpcFightJson.ScriptException(at, "invalid add id");
			result.put(entry.getKey(), new AddSpec(entry.getKey(), NpcFightJson.object(entry.getValue(), at), at));
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * True when at least one add has role ALLY; ALLIES_DOWN fails and WITNESS wins depend on it.
	 */
	private static boolean hasAllies(Map<String, AddSpec> adds) {
		for (var add : adds.values())
			if (add.role == AddRole.ALLY)
				return true;
		return false;
	}

	/** No fail list = owner death and leaving the arena. A bare string entry is shorthand for {"type": ...}. */
	private static List<FailSpec> parseFails(JsonObject json, String path) {
		var result = new ArrayList<FailSpec>();
		if (!NpcFightJson.has(json, "fail")) {
			result.add(new FailSpec(FailType.OWNER_DEATH, 0));
			result.add(new FailSpec(FailType.LEFT_ARENA, 0));
			return Collections.unmodifiableList(result);
		}
		var element = json.get("fail");
		if (!element.isJsonArray())
			throw new NpcFightJson.ScriptException(path + ".fail", "must be a list");
		var array = element.getAsJsonArray();
		for (int i = 0; i < array.size(); i++) {
			var at = path + ".fail[" + i + "]";
			var value = array.get(i);
			// Wraps a bare value as the type field, so the same onlyKeys and enum checks apply to
			// both forms.
			if (value.isJsonPrimitive()) {
				var wrapped = new JsonObject();
				wrapped.add("type", value);
				value = wrapped;
			}
			var object = NpcFightJson.object(value, at);
			NpcFightJson.onlyKeys(object, FAIL_KEYS, at);
			// A null default makes a missing type detectable here instead of silently picking a
			// type.
			var type = NpcFightJson.enumValue(object, "type", FailType.class, null, at);
			if (type == null)
				throw new NpcFightJson.ScriptException(at + ".type", "is required");
			// Bounded to 0–72000 ticks, one hour at 20 ticks per second.
			int ticks = NpcFightJson.integer(object, "ticks", 0, 0, 72000, at);
			if (type == FailType.TIMEOUT && ticks <= 0)
				throw new NpcFightJson.ScriptException(at + ".ticks", "TIMEOUT needs ticks");
			int count = NpcFightJson.integer(object, "count", 0, 0, 100, at);
			if (type == FailType.PHANTOM_HITS && count <= 0)
				throw new NpcFightJson.ScriptException(at + ".count", "PHANTOM_HITS needs count");
			result.add(new FailSpec(type, ticks, count));
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Built only when a profile object is present; speed is required there, while the other fields
	 * have defaults.
	 */
	public static final class ProfileSpec {
		public final double speed;
		public final double[] range;
		public final double retreatInside;
		public final int[] meleeWindow, rangedWindow, hopCooldown;
		public final double signatureWeight;

		ProfileSpec(JsonObject json, String path) {
			NpcFightJson.onlyKeys(json, PROFILE_KEYS, path);
			speed = NpcFightJson.requiredNumber(json, "speed", 0.05, 1.0, path);
			// Decimal min/max pair, default 2–8, each end within 0–48.
			range = NpcFightJson.decimalRange(json, "range", new double[] {2, 8}, 0.0, 48.0, path);
			retreatInside = NpcFightJson.number(json, "retreat_inside", 1.5, 0.0, 24.0, path);
			// Integer min/max tick pairs, each end within 1–400; defaults 40–70, 30–50 and 40–60.
			meleeWindow = NpcFightJson.range(json, "melee_window", new int[] {40, 70}, 1, 400, path);
			rangedWindow = NpcFightJson.range(json, "ranged_window", new int[] {30, 50}, 1, 400, path);
			hopCooldown = NpcFightJson.range(json, "hop_cooldown", new int[] {40, 60}, 1, 400, path);
			signatureWeight = NpcFightJson.number(json, "signature_weight", 1.0, 0.1, 10.0, path);
		}
	}

	public static final class PhaseSpec {
		public final String id;
		/** Display name; null = "Phase " plus the roman phase number. */
		@Nullable
		public final String name;
		public final double hp; // activation threshold; phase 1 is 1.0
		/**
		 * Resolved, cumulative list: every earlier phase's moves plus this phase's own.
		 */
		public final List<String> moves;
		public final List<String> signature;
		public final double recovery, cooldown;
		public final double damageScale;
		/** Skin file name (no path); null when unset. */
		@Nullable
		public final String skin;
		@Nullable
		public final ShinobiNpcDojutsuVisual eyes;
		public final List<EventSpec> onEnter;
		/** Susanoo stage 1–5 entered with the phase; 0 = none. */
		public final int susanooStage;
		@Nullable
		public final SusanooType susanooType;
		/**
		 * The six hex digits after # parsed base 16, so #6A46E8 becomes 0x6A46E8; 0 when the phase
		 * has no susanoo block.
		 */
		public final int susanooColor;
		/**
		 * index is used only to require moves on the first phase; previous is the prior phase's
		 * resolved move list, empty for the first phase.
		 */
		PhaseSpec(JsonObject json, String path, int index, List<String> previous) {
			NpcFightJson.onlyKeys(json, PHASE_KEYS, path);
			id = NpcFightJson.string(json, "id", path);
			if (!NpcFightScript.ID.matcher(id).matches())
				throw new NpcFightJson.ScriptException(path + ".id", "must match " + NpcFightScript.ID.pattern());
			name = NpcFightJson.string(json, "name", null, path);
			hp = NpcFightJson.requiredNumber(json, "hp", 0.01, 1.0, path);
			var moves = NpcFightJson.strings(json, "moves", path);
			var addMoves = NpcFightJson.strings(json, "add_moves", path);
			// A phase that gives both lists is rejected, so a phase cannot both restate and extend
			// its moves.
			if (!moves.isEmpty() && !addMoves.isEmpty())
				throw new NpcFightJson.ScriptException(path, "use either moves or add_moves, not both");
			// A phase either restates the full move set (keeping every earlier move) or inherits it and adds to it.
			var resolved = new ArrayList<String>();
			if (!moves.isEmpty()) {
				// Example: previous [a, b] with moves [a, c] fails because b is dropped; [b, a, c]
				// passes, since order is not checked. With add_moves [c] the result is [a, b, c],
				// and add_moves [a] fails as a duplicate.
				if (!moves.containsAll(previous))
					throw new NpcFightJson.ScriptException(path + ".moves",
							"a later phase keeps every earlier move; use add_moves");
				resolved.addAll(moves);
			} else {
				// This also rejects add_moves on the first phase, because there is nothing to
				// inherit.
				if (index == 0)
					throw new NpcFightJson.ScriptException(path + ".moves", "the first phase needs moves");
				resolved.addAll(previous);
				for (var move : addMoves) {
					if (resolved.contains(move))
						throw new NpcFightJson.ScriptException(path + ".add_moves", move + " is already in the phase");
					resolved.add(move);
				}
			}
			this.moves = Collections.unmodifiableList(resolved);
			// Signature moves must be a subset of the resolved list, so one inherited from an
			// earlier phase is allowed.
			signature = NpcFightJson.strings(json, "signature", path);
			for (var move : signature)
				if (!this.moves.contains(move))
					throw new NpcFightJson.ScriptException(path + ".signature", move + " is not in the phase moves");
			var timing = NpcFightJson.has(json, "timing") ? NpcFightJson.object(json.get("timing"), path + ".timing")
					: new JsonObject();
			NpcFightJson.onlyKeys(timing, TIMING_KEYS, path + ".timing");
			recovery = NpcFightJson.number(timing, "recovery", 1.0, 0.25, 4.0, path + ".timing");
			cooldown = NpcFightJson.number(timing, "cooldown", 1.0, 0.25, 4.0, path + ".timing");
			damageScale = NpcFightJson.number(json, "damage_scale", 1.0, 0.1, 5.0, path);
			skin = NpcFightJson.string(json, "skin", null, path);
			// The name must end in .png and contain no slash, backslash or "..", so it is a bare
			// file name.
			if (skin != null && (!skin.endsWith(".png") || skin.contains("/") || skin.contains("\\") || skin.contains("..")))
				throw new NpcFightJson.ScriptException(path + ".skin", "must be a file name like kisame1.png");
			// The id is lower-cased with Locale.ROOT before lookup, so "SHARINGAN" and "sharingan"
			// read the same.
			eyes = NpcFightJson.has(json, "eyes")
					? ShinobiNpcDojutsuVisual.fromSerializedId(NpcFightJson.stringValue(json.get("eyes"), path + ".eyes").toLowerCase(Locale.ROOT))
					: null;
			if (NpcFightJson.has(json, "susanoo")) {
				var at = path + ".susanoo";
				var knobs = NpcFightJson.object(json.get("susanoo"), at);
				NpcFightJson.onlyKeys(knobs, SUSANOO_KEYS, at);
				// requiredNumber yields a double bounded to 1–5; the cast truncates, and comparing
				// it with the re-read value rejects fractions, so 2.5 becomes 2, which is not
				// equal to 2.5, and throws.
				susanooStage = (int) NpcFightJson.requiredNumber(knobs, "stage", 1.0, 5.0, at);
				if (susanooStage != NpcFightJson.requiredNumber(knobs, "stage", 1.0, 5.0, at))
					throw new NpcFightJson.ScriptException(at + ".stage", "must be a whole stage from 1 to 5");
				susanooType = SusanooType.findById(NpcFightJson.string(knobs, "type", at));
				if (susanooType == null)
					throw new NpcFightJson.ScriptException(at + ".type", "must be sasuke, madara, itachi or shisui");
				var color = NpcFightJson.string(knobs, "color", at);
				// Exactly a # followed by six hex digits; three-digit and alpha forms are
				// rejected.
				if (!color.matches("#[0-9A-Fa-f]{6}"))
					throw new NpcFightJson.ScriptException(at + ".color", "must be a colour like #6A46E8");
				susanooColor = Integer.parseInt(color.substring(1), 16);
			} else {
				susanooStage = 0;
				susanooType = null;
				susanooColor = 0;
			}
			// Events keep their array order; crossCheck later checks BARK keys and SUMMON ids
			// against barks and adds.
			var events = new ArrayList<EventSpec>();
			if (NpcFightJson.has(json, "on_enter")) {
				var element = json.get("on_enter");
				if (!element.isJsonArray())
					throw new NpcFightJson.ScriptException(path + ".on_enter", "must be a list");

				var array = element.getAsJsonArray();

				for (int i = 0; i < array.size(); i++) {
					var at = path + ".on_enter[" + i + "]";
					events.add(new EventSpec(NpcFightJson.object(array.get(i), at), at));
				}
			}
			onEnter = Collections.unmodifiableList(events);
		}

		/**
		 * Example: no name with phaseNumber 3 gives "Phase III"; phaseNumber 7 gives "Phase 7",
		 * since roman stops at VI.
		 */
		public String displayName(int phaseNumber) {
			return name != null ? name : "Phase " + NpcFightSpec.roman(phaseNumber);
		}
	}

	/** on_enter[] — one action at a phase edge. */
	public static final class EventSpec {
		public final EventType type;
		@Nullable
		public final String key, flag, add, move;
		public final int ticks, count;
		public final double to;
		@Nullable
		public final Outcome outcome;

		/**
		 * All fields are read whatever the type, then the switch checks only the field that type
		 * needs; unrelated fields keep their defaults and are not rejected.
		 */
		EventSpec(JsonObject json, String path) {
			NpcFightJson.onlyKeys(json, EVENT_KEYS, path);
			type = NpcFightJson.enumValue(json, "do", EventType.class, null, path);
			if (type == null) throw new NpcFightJson.ScriptException(path + ".do", "is required");
			key = NpcFightJson.string(json, "key", null, path);
			ticks = NpcFightJson.integer(json, "ticks", 0, 0, 1200, path);
			to = NpcFightJson.number(json, "to", 0.0, 0.0, 1.0, path);
			flag = NpcFightJson.string(json, "flag", null, path);
			add = NpcFightJson.string(json, "add", null, path);
			count = NpcFightJson.integer(json, "count", 1, 1, 6, path);
			outcome = NpcFightJson.enumValue(json, "outcome", Outcome.class, null, path);
			move = NpcFightJson.string(json, "move", null, path);

			switch (type) {
				case BARK -> {
					if (key == null) throw new NpcFightJson.ScriptException(path + ".key", "bark needs a key");
				}
				case INVULNERABLE -> {
					// The generic read allows 0–1200 ticks, but INVULNERABLE narrows this to 1–60,
					// so the default 0 fails.
					if (ticks < 1 || ticks > MAX_INVULNERABLE_TICKS)
						throw new NpcFightJson.ScriptException(path + ".ticks", "invulnerability must be 1-" + MAX_INVULNERABLE_TICKS + " ticks");
				}
				case HEAL -> {
					// "to" is the health fraction to heal to; the default 0.0 fails, so HEAL must
					// set it.
					if (to <= 0) throw new NpcFightJson.ScriptException(path + ".to", "heal needs to in (0, 1]");
				}
				case SET_FLAG -> {
					if (flag == null) throw new NpcFightJson.ScriptException(path + ".flag", "set_flag needs a flag");
				}
				case SUMMON -> {
					if (add == null) throw new NpcFightJson.ScriptException(path + ".add", "summon needs an add id");
				}
				case END -> {
					if (outcome == null) throw new NpcFightJson.ScriptException(path + ".outcome", "end needs an outcome");
				}
				case CAST -> {
					if (move == null) throw new NpcFightJson.ScriptException(path + ".move", "cast needs a move");
				}
			}
		}
	}

	/** adds.<id> — extra NPCs the script summons by id. */
	public static final class AddSpec {
		public final String id, template;
		public final int count;
		public final int levelOffset;
		public final AddRole role;
		@Nullable
		public final String skin, name;
		/** Allies only; defaults to true for allies. */
		public final boolean downed;
		/** Enemy adds only. */
		public final boolean yields;
		/** Modes this add spawns in; empty = every mode. */
		public final Set<StoryScalingPolicy.Mode> modes;
		/** Stature, 0.55–1.0 (see MIN_SCALE/MAX_SCALE). */
		public final double scale;
		/** Allies only. */
		public final boolean watching;
		@Nullable
		public final String weapon;
		/**
		 * The flags are coupled to the role: downed and watching are limited to ALLY, yields to
		 * ADD, and mode filters are barred from PROTECTED.
		 */
		AddSpec(String id, JsonObject json, String path) {
			NpcFightJson.onlyKeys(json, ADD_KEYS, path);
			this.id = id;
			template = NpcFightJson.string(json, "template", path);
			// count 1–6, default 1; level_offset defaults to -5, below the boss, within -50..20.
			count = NpcFightJson.integer(json, "count", 1, 1, 6, path);
			levelOffset = NpcFightJson.integer(json, "level_offset", -5, -50, 20, path);
			role = NpcFightJson.enumValue(json, "role", AddRole.class, AddRole.ADD, path);
			skin = NpcFightJson.string(json, "skin", null, path);
			name = NpcFightJson.string(json, "name", null, path);
			// The default equals role == ALLY, so an ally without the key is downed; an explicit
			// true on an ADD or PROTECTED add throws.
			downed = NpcFightJson.bool(json, "downed", role == AddRole.ALLY, path);
			if (downed && role != AddRole.ALLY)
				throw new NpcFightJson.ScriptException(path + ".downed", "only allies can be downed");
			yields = NpcFightJson.bool(json, "yields", false, path);
			if (yields && role != AddRole.ADD)
				throw new NpcFightJson.ScriptException(path + ".yields", "only enemy adds (spar partners) can yield");
			var modeSet = EnumSet.noneOf(StoryScalingPolicy.Mode.class);
			// Retired names are checked before parsing so they get their own message; duplicate
			// modes collapse in the EnumSet.
			for (var modeName : NpcFightJson.strings(json, "modes", path)) {
				if (StoryScalingPolicy.Mode.isRetired(modeName))
					throw new NpcFightJson.ScriptException(path + ".modes", "the Hero mode was removed (SHINOBI or LEGEND)");
				try {
					modeSet.add(StoryScalingPolicy.Mode.parse(modeName));
				} catch (IllegalArgumentException unknown) {
					throw new NpcFightJson.ScriptException(path + ".modes", "unknown mode " + modeName + " (SHINOBI or LEGEND)");
				}
			}
			// An empty set means every mode, so this keeps a protected charge present whatever
			// mode is active.
			if (!modeSet.isEmpty() && role == AddRole.PROTECTED)
				throw new NpcFightJson.ScriptException(path + ".modes", "a protected charge spawns in every mode");
			modes = Collections.unmodifiableSet(modeSet);
			scale = NpcFightJson.number(json, "scale", 1.0, MIN_SCALE, MAX_SCALE, path);
			watching = NpcFightJson.bool(json, "watching", false, path);
			weapon = NpcFightJson.string(json, "weapon", null, path);
			if (watching && role != AddRole.ALLY)
				throw new NpcFightJson.ScriptException(path + ".watching", "only allies can watch from the side");
			if (skin != null && (!skin.endsWith(".png") || skin.contains("/") || skin.contains("\\") || skin.contains("..")))
				throw new NpcFightJson.ScriptException(path + ".skin", "must be a file name like meizu.png");
		}
	}

	public static final class WinSpec {
		public final WinType type;
		public final int ticks, count, window, exitDespawnTicks, spacing;
		public final double hp;
		@Nullable
		public final String add, move, exitBark;
		/** True = a REDUCE_TO win may end the fight before the last phase fires. */
		public final boolean allowLastPhaseSkip;
		/** WITNESS only; keyframes in strictly increasing time order. */
		public final List<Keyframe> timeline;
		/**
		 * All fields are read whatever the type; the switch at the end enforces the per-type
		 * requirements.
		 */
		WinSpec(JsonObject json, String path) {
			NpcFightJson.onlyKeys(json, WIN_KEYS, path);
			type = NpcFightJson.enumValue(json, "type", WinType.class, WinType.DEFEAT, path);
			ticks = NpcFightJson.integer(json, "ticks", 0, 0, 72000, path);
			// Bounded to 0–0.99, so a win target can never be full health; 0.0 is the "unset"
			// value that REDUCE_TO and CLONES reject.
			hp = NpcFightJson.number(json, "hp", 0.0, 0.0, 0.99, path);
			count = NpcFightJson.integer(json, "count", 0, 0, 100, path);
			window = NpcFightJson.integer(json, "window", 0, 0, 72000, path);
			add = NpcFightJson.string(json, "add", null, path);
			move = NpcFightJson.string(json, "move", null, path);
			allowLastPhaseSkip = NpcFightJson.bool(json, "allow_last_phase_skip", false, path);
			spacing = NpcFightJson.integer(json, "spacing", 0, 0, 1200, path);
			// The exit block is read for every win type; its bark is checked in crossCheck.
			var exit = NpcFightJson.has(json, "exit") ? NpcFightJson.object(json.get("exit"), path + ".exit") : new JsonObject();
			NpcFightJson.onlyKeys(exit, EXIT_KEYS, path + ".exit");
			exitBark = NpcFightJson.string(exit, "bark", null, path + ".exit");
			exitDespawnTicks = NpcFightJson.integer(exit, "despawn_ticks", 20, 0, 200, path + ".exit");
			var frames = new ArrayList<Keyframe>();
			if (NpcFightJson.has(json, "timeline")) {
				// The timeline is allowed only when type is WITNESS, and ticks is already read, so
				// keyframes can be checked against the scene length.
				if (type != WinType.WITNESS)
					throw new NpcFightJson.ScriptException(path + ".timeline", "only WITNESS has a timeline");
				var frameArray = json.get("timeline").getAsJsonArray();
				for (int i = 0; i < frameArray.size(); i++) {
					var frame = new Keyframe(NpcFightJson.object(frameArray.get(i), path + ".timeline[" + i + "]"),
							path + ".timeline[" + i + "]");
					// Example: keyframes at 0, 40 and 40 fail on the third; with ticks 100 a
					// keyframe at 120 fails as after the scene.
					if (!frames.isEmpty() && frame.at <= frames.get(frames.size() - 1).at)
						throw new NpcFightJson.ScriptException(path + ".timeline[" + i + "].at", "keyframes must be in time order");
					if (frame.at > ticks)
						throw new NpcFightJson.ScriptException(path + ".timeline[" + i + "].at", "is after the scene ends");
					frames.add(frame);
				}
			}
			timeline = Collections.unmodifiableList(frames);
			switch (type) {
				case SURVIVE -> {
					if (ticks <= 0) throw new NpcFightJson.ScriptException(path + ".ticks", "SURVIVE needs ticks");
				}
				case REDUCE_TO -> {
					if (hp <= 0) throw new NpcFightJson.ScriptException(path + ".hp", "REDUCE_TO needs hp in (0, 1)");
				}
				case LAND_HITS -> {
					if (count <= 0) throw new NpcFightJson.ScriptException(path + ".count", "LAND_HITS needs count");
				}
				case RELEASES -> {
					if (count <= 0) throw new NpcFightJson.ScriptException(path + ".count", "RELEASES needs count");
				}
				case SUBSTITUTIONS -> {
					if (count <= 0) throw new NpcFightJson.ScriptException(path + ".count", "SUBSTITUTIONS needs count");
				}
				case PROTECT -> {
					if (add == null) throw new NpcFightJson.ScriptException(path + ".add", "PROTECT needs an add id");
				}
				case WITNESS -> {
					if (ticks <= 0) throw new NpcFightJson.ScriptException(path + ".ticks", "WITNESS needs ticks (the scene's length)");
				}
				case CLONES -> {
					if (count <= 0) throw new NpcFightJson.ScriptException(path + ".count", "CLONES needs count (clones to disperse)");
					if (hp <= 0) throw new NpcFightJson.ScriptException(path + ".hp", "CLONES needs hp (the boss's floor) in (0, 1)");
				}
				default -> { }
			}
		}

		/** The boss's or allies' health fraction at an elapsed tick, interpolated linearly between the
		 *  surrounding keyframes and held at the last keyframe's value afterwards. -1 = no timeline. */
		public double health(long elapsedTicks, boolean boss) {
			// Example: keyframes at 0 (boss 1.0) and 100 (boss 0.5) at elapsed 40 give t = 0.4 and
			// 1.0 + (0.5 − 1.0) × 0.4 = 0.8. Before the first keyframe its value is returned, and
			// Math.max keeps the divisor at least 1.
			if (timeline.isEmpty()) return -1.0;
			var first = timeline.get(0);
			if (elapsedTicks <= first.at) return first.value(boss);
			for (int i = 1; i < timeline.size(); i++) {
				var next = timeline.get(i);
				if (elapsedTicks <= next.at) {
					var prev = timeline.get(i - 1);
					double t = (double) (elapsedTicks - prev.at) / Math.max(1, next.at - prev.at);
					return prev.value(boss) + (next.value(boss) - prev.value(boss)) * t;
				}
			}
			return timeline.get(timeline.size() - 1).value(boss);
		}
	}

	/** win.timeline[] — one keyframe (see WinSpec.health). */
	public static final class Keyframe {
		/**
		 * Tick offset of the keyframe from the scene's start, 0–72000, default 0.
		 */
		public final int at;
		/**
		 * Health fractions 0.01–1.0, default 1.0, that WinSpec.health interpolates between.
		 */
		public final double boss, allies;
		/** Bark key voiced at the keyframe. */
		@Nullable
		public final String bark;
		/** One cast cue or an array of them. */
		public final List<CastCue> casts;
		/** Enemy add ids killed at the keyframe. */
		public final List<String> kills;
		Keyframe(JsonObject json, String path) {
			NpcFightJson.onlyKeys(json, KEYFRAME_KEYS, path);
			at = NpcFightJson.integer(json, "at", 0, 0, 72000, path);
			boss = NpcFightJson.number(json, "boss", 1.0, 0.01, 1.0, path);
			allies = NpcFightJson.number(json, "allies", 1.0, 0.01, 1.0, path);
			bark = NpcFightJson.string(json, "bark", null, path);
			var castList = new ArrayList<CastCue>();
			// A single object and an array of objects both produce a list of CastCue.
			if (NpcFightJson.has(json, "cast")) {
				var element = json.get("cast");
				if (element.isJsonArray()) {
					var array = element.getAsJsonArray();
					for (int i = 0; i < array.size(); i++)
						castList.add(new CastCue(NpcFightJson.object(array.get(i), path + ".cast[" + i + "]"),
								path + ".cast[" + i + "]"));
				} else {
					castList.add(new CastCue(NpcFightJson.object(element, path + ".cast"), path + ".cast"));
				}
			}
			casts = Collections.unmodifiableList(castList);
			// Add ids read as strings here; crossCheck checks that each names an enemy add.
			kills = Collections.unmodifiableList(new ArrayList<>(NpcFightJson.strings(json, "kill", path)));
		}

		/**
		 * Selects the boss track or the allies track for WinSpec.health.
		 */
		double value(boolean boss) {
			return boss ? this.boss : allies;
		}
	}

	/** A timeline cast: performed by "boss" or an add id. */
	public static final class CastCue {
		/**
		 * Compared with equals in crossCheck, so a cue's by must be exactly "boss" or an add id.
		 */
		public static final String BOSS = "boss";
		public final String by, move;
		CastCue(JsonObject json, String path) {
			NpcFightJson.onlyKeys(json, CAST_CUE_KEYS, path);
			by = NpcFightJson.string(json, "by", path);
			move = NpcFightJson.string(json, "move", path);
		}
	}

	/**
	 * One fail condition; the two-argument constructor sets count to 0 and builds the default
	 * OWNER_DEATH and LEFT_ARENA entries.
	 */
	public static final class FailSpec {
		public final FailType type;
		public final int ticks, count;
		FailSpec(FailType type, int ticks) {
			this(type, ticks, 0);
		}

		FailSpec(FailType type, int ticks, int count) {
			this.type = type;
			this.ticks = ticks;
			this.count = count;
		}
	}

	/** telegraphs.<move> — windup, aim lock, interrupt rule and mobility of one move. */
	public static final class TelegraphSpec {
		public final int windup;
		public final boolean lockAim, mobile;
		public final Interrupt interrupt;
		TelegraphSpec(JsonObject json, String path) {
			NpcFightJson.onlyKeys(json, TELEGRAPH_KEYS, path);
			// Default windup 12 ticks within 0–80, aim not locked, interrupted by STAGGER, not
			// mobile.
			windup = NpcFightJson.integer(json, "windup", 12, 0, MAX_WINDUP_TICKS, path);
			lockAim = NpcFightJson.bool(json, "lock_aim", false, path);
			interrupt = NpcFightJson.enumValue(json, "interrupt", Interrupt.class, Interrupt.STAGGER, path);
			mobile = NpcFightJson.bool(json, "mobile", false, path);
		}
	}

	public static final class GapCloseSpec {
		/** Default kite_ticks (3 seconds); the value is clamped to 40–600. */
		public static final int DEFAULT_KITE_TICKS = 60;

		/**
		 * Boxed so that an absent key stays null and can be told apart from an explicit false.
		 */
		@Nullable
		public final Boolean jump, substitute; // null = not set in the script
		public final int kiteTicks;
		GapCloseSpec(JsonObject json, String path) {
			NpcFightJson.onlyKeys(json, GAP_CLOSE_KEYS, path);
			jump = NpcFightJson.has(json, "jump") ? NpcFightJson.bool(json, "jump", true, path) : null;
			substitute = NpcFightJson.has(json, "substitute") ? NpcFightJson.bool(json, "substitute", true, path) : null;
			// Defaults to 60 ticks and is bounded to 40–600.
			kiteTicks = NpcFightJson.integer(json, "kite_ticks", DEFAULT_KITE_TICKS, 40, 600, path);
		}
	}

	public static final class SubstitutionSpec {
		public final double chance, hitRatio, belowHp, distanceMin, distanceMax;
		public final boolean adds;
		SubstitutionSpec(JsonObject json, String path) {
			NpcFightJson.onlyKeys(json, SUBSTITUTION_KEYS, path);
			// chance defaults to 0.6 with a 0.95 cap; hit_ratio 0.12 within 0.02–1.0; below_hp
			// 0.4.
			chance = NpcFightJson.number(json, "chance", 0.6, 0.0, 0.95, path);
			hitRatio = NpcFightJson.number(json, "hit_ratio", 0.12, 0.02, 1.0, path);
			belowHp = NpcFightJson.number(json, "below_hp", 0.4, 0.0, 1.0, path);
			// Decimal min/max pair, default 8–12, each end within 4–28.
			var distance = NpcFightJson.decimalRange(json, "distance", new double[] {8, 12}, 4, 28, path);
			distanceMin = distance[0];
			distanceMax = distance[1];
			adds = NpcFightJson.bool(json, "adds", false, path);
		}
	}

	/** rules[] — an optional "if" condition block, a "then" action block and a chance. */
	public static final class RuleSpec {
		public final double distanceMin, distanceMax, targetHpBelow, targetHpAbove, selfHpBelow;
		public final int targetCastWithin, phase;
		@Nullable
		public final String targetCastMove;
		@Nullable
		public final Boolean targetGuarding, targetAirborne, targetInWater, targetRooted, lineOfSight;
		@Nullable
		public final String boost, suppress, prefer, combo, bark;
		public final double boostFactor, chance;
		/**
		 * Defaults sit outside the normal ranges: distance 0–512, target_hp_below and
		 * self_hp_below 2.0 (above any health fraction), target_hp_above -1.0, phase 0 and
		 * cast_within 0. Boolean conditions stay null when absent.
		 */
		RuleSpec(JsonObject json, String path) {
			NpcFightJson.onlyKeys(json, RULE_KEYS, path);
			var when = NpcFightJson.has(json, "if") ? NpcFightJson.object(json.get("if"), path + ".if") : new JsonObject();
			// Unlike "if", "then" is read without an empty-object fallback.
			var then = NpcFightJson.object(json.get("then"), path + ".then");
			NpcFightJson.onlyKeys(when, RULE_IF_KEYS, path + ".if");
			NpcFightJson.onlyKeys(then, RULE_THEN_KEYS, path + ".then");
			String at = path + ".if";
			distanceMin = NpcFightJson.number(when, "distance_min", 0.0, 0.0, 128.0, at);
			distanceMax = NpcFightJson.number(when, "distance_max", 512.0, 0.0, 512.0, at);
			targetGuarding = optionalBool(when, "target_guarding", at);
			targetAirborne = optionalBool(when, "target_airborne", at);
			targetInWater = optionalBool(when, "target_in_water", at);
			targetRooted = optionalBool(when, "target_rooted", at);
			lineOfSight = optionalBool(when, "los", at);
			targetHpBelow = NpcFightJson.number(when, "target_hp_below", 2.0, 0.0, 2.0, at);
			targetHpAbove = NpcFightJson.number(when, "target_hp_above", -1.0, -1.0, 1.0, at);
			selfHpBelow = NpcFightJson.number(when, "self_hp_below", 2.0, 0.0, 2.0, at);
			targetCastWithin = NpcFightJson.integer(when, "target_cast_within", 0, 0, 200, at);
			targetCastMove = NpcFightJson.string(when, "target_cast_move", null, at);
			phase = NpcFightJson.integer(when, "phase", 0, 0, 6, at);
			at = path + ".then";
			boost = NpcFightJson.string(then, "boost", null, at);
			// boostFactor keeps its 2.0 default even when the rule has no boost.
			boostFactor = NpcFightJson.number(then, "x", 2.0, 0.1, 10.0, at);
			suppress = NpcFightJson.string(then, "suppress", null, at);
			prefer = NpcFightJson.string(then, "prefer", null, at);
			combo = NpcFightJson.string(then, "combo", null, at);
			bark = NpcFightJson.string(then, "bark", null, at);
			// A rule that names no action at all is rejected.
			if (boost == null && suppress == null && prefer == null && combo == null && bark == null)
				throw new NpcFightJson.ScriptException(at, "needs boost, suppress, prefer, combo or bark");
			// Rule chance, read from the rule object itself, not from "then"; default 0.6, capped
			// at 0.95.
			chance = NpcFightJson.number(json, "chance", 0.6, 0.0, 0.95, path);
		}

		@Nullable
		private static Boolean optionalBool(JsonObject json, String key, String path) {
			return NpcFightJson.has(json, key) ? NpcFightJson.bool(json, key, false, path) : null;
		}
	}

	/** combos.<id> — 1–12 steps, the first of which is a move. */
	public static final class ComboSpec {
		public final String id;
		public final int cooldown, weight;
		public final double rangeMin, rangeMax;
		public final List<StepSpec> steps;
		ComboSpec(String id, JsonObject json, String path) {
			NpcFightJson.onlyKeys(json, COMBO_KEYS, path);
			this.id = id;
			// cooldown 20–2400 ticks, default 200; weight 0–10, default 0; range is a decimal
			// min/max pair within 0–64.
			cooldown = NpcFightJson.integer(json, "cooldown", 200, 20, 2400, path);
			weight = NpcFightJson.integer(json, "weight", 0, 0, 10, path);
			var range = NpcFightJson.decimalRange(json, "range", new double[] {0, 64}, 0, 64, path);
			rangeMin = range[0];
			rangeMax = range[1];
			// The steps key must be a JSON array; a missing key or another type gives the same "is
			// required" error.
			if (!NpcFightJson.has(json, "steps") || !json.get("steps").isJsonArray())
				throw new NpcFightJson.ScriptException(path + ".steps", "is required");
			var array = json.getAsJsonArray("steps");
			if (array.size() == 0 || array.size() > 12)
				throw new NpcFightJson.ScriptException(path + ".steps", "needs 1-12 steps");
			var steps = new ArrayList<StepSpec>();
			for (int i = 0; i < array.size(); i++) {
				String at = path + ".steps[" + i + "]";
				steps.add(new StepSpec(NpcFightJson.object(array.get(i), at), at));
			}
			// Step 0 must be a move, so a combo cannot open with a wait or a bark.
			if (steps.get(0).move == null)
				throw new NpcFightJson.ScriptException(path + ".steps[0]", "a combo starts with a move");
			this.steps = Collections.unmodifiableList(steps);
		}
	}

	/** combo.steps[] — exactly one of {move, wait, bark} per step; only_if optionally gates the step. */
	public static final class StepSpec {
		@Nullable
		public final String move, bark;
		@Nullable
		public final StepCondition onlyIf;
		/**
		 * repeat 1–5 and gap 1–40 ticks are read for every step, even a wait or bark step.
		 */
		public final int wait, repeat, gap;
		StepSpec(JsonObject json, String path) {
			NpcFightJson.onlyKeys(json, STEP_KEYS, path);
			move = NpcFightJson.string(json, "move", null, path);
			wait = NpcFightJson.integer(json, "wait", 0, 0, 100, path);
			repeat = NpcFightJson.integer(json, "repeat", 1, 1, 5, path);
			gap = NpcFightJson.integer(json, "gap", 6, 1, 40, path);
			onlyIf = NpcFightJson.enumValue(json, "only_if", StepCondition.class, null, path);
			bark = NpcFightJson.string(json, "bark", null, path);
			// wait counts only when above 0, so a step with only "wait": 0 has zero kinds and
			// fails; {"move": "a", "wait": 5} has two and fails.
			int kinds = (move != null ? 1 : 0) + (wait > 0 ? 1 : 0) + (bark != null ? 1 : 0);
			if (kinds != 1)
				throw new NpcFightJson.ScriptException(path, "a step is exactly one of move, wait or bark");
		}
	}

	/**
	 * ADD is the default role; PROTECTED is what a PROTECT win needs, and ALLY is what ALLIES_DOWN
	 * and WITNESS need.
	 */
	public enum AddRole {
		ADD, PROTECTED, ALLY
	}

	/**
	 * STAGGER is the TelegraphSpec default when interrupt is absent.
	 */
	public enum Interrupt {
		NONE, STAGGER, ANY_HIT, CONTROL
	}

	/**
	 * Values of a step's optional only_if key; null when the key is absent.
	 */
	public enum StepCondition {
		PREV_HIT, PREV_MISSED, TARGET_GUARDING
	}

	/**
	 * Covers 1–6, the most phases parsePhases allows; other numbers fall back to decimal digits.
	 */
	static String roman(int number) {
		final String[] numerals = {"I", "II", "III", "IV", "V", "VI"};

		return number >= 1 && number <= numerals.length ? numerals[number - 1] : String.valueOf(number);
	}
}
