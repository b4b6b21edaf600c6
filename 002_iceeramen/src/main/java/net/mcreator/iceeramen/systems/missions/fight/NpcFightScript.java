package net.mcreator.iceeramen.systems.missions.fight;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The fight-script file model: a character BASE plus named VARIANTS that inherit from the
 * base or another variant and override only what differs.
 *
 * <p>Merge rules (merged()):
 * <ul>
 *   <li>Scalars and arrays replace wholesale (except phases).
 *   <li>"stats" multiplies numeric overlay values onto the base per key (a missing base
 *       key counts as 1.0); non-numeric values replace.
 *   <li>"phases" merges by id: overlay fields replace the matching phase's fields, null
 *       removes a field, and phases with new ids are added. Merged phases are re-sorted
 *       descending by "hp".
 *   <li>"phases_max" keeps only the first N phases of the merged result.
 *   <li>The map keys (barks, adds, profile, challenge, arena, telegraphs, combos,
 *       move_params) merge one level deep: each overlay key replaces, null removes.
 * </ul>
 * The base and every variant are resolved once at parse time and cached as NpcFightSpec.
 */
public final class NpcFightScript {

	/**
	 * parse() rejects every other value, including a missing schema.
	 */
	public static final int SCHEMA = 1;

	/**
	 * Lowercase letters, digits and underscore, 1 to 48 characters; the character id must match.
	 */
	static final Pattern ID = Pattern.compile("[a-z0-9_]{1,48}");
	/**
	 * Unlike ID, this allows uppercase and dots, up to 64 characters; never empty, so no variant
	 * can collide with the base's "" cache key.
	 */
	static final Pattern VARIANT_ID = Pattern.compile("[A-Za-z0-9_.]{1,64}");

	/** The only top-level fields a script file may carry. */
	static final Set<String> ROOT_KEYS = NpcFightJson.keys("schema", "character", "base", "variants");

	/** Every field the base may author; variants may author the same ones. */
	static final Set<String> BASE_KEYS = NpcFightJson.keys("template", "name", "color", "style",
			"profile", "stats", "challenge", "level_offset", "power", "boss_bar", "phases", "barks", "adds",
			"win", "fail", "no_fail", "on_floor", "arena", "telegraphs", "rules", "combos", "move_params",
			"substitution", "weapon", "gap_close", "scale");

	/** Inheritance-only keys a variant may add on top. */
	static final Set<String> VARIANT_ONLY_KEYS = NpcFightJson.keys("inherits", "phases_max");

	/** Maps merged one level deep; a null value removes the key. */
	private static final Set<String> MAP_MERGE_KEYS = NpcFightJson.keys("barks", "adds", "profile",
			"challenge", "arena", "telegraphs", "combos", "move_params");

	private final String character;
	private final JsonObject base;
	private final Map<String, JsonObject> variants;
	/**
	 * Keyed by variant id, with "" for the base; only touched inside synchronized resolve().
	 */
	private final Map<String, NpcFightSpec> resolved = new LinkedHashMap<>();

	private NpcFightScript(String character, JsonObject base, Map<String, JsonObject> variants) {
		this.character = character;
		this.base = base;
		// getVariantIds hands out this read-only view, in file order.
		this.variants = Collections.unmodifiableMap(variants);
	}

	public String getCharacter() {
		return character;
	}

	public Set<String> getVariantIds() {
		return variants.keySet();
	}

	public static NpcFightScript parse(JsonElement el, String fileId) {
		// With a null fileId, error paths use "script" and the file-name check below is skipped.
		String path = fileId == null ? "script" : fileId;
		JsonObject root = NpcFightJson.object(el, path);
		NpcFightJson.onlyKeys(root, ROOT_KEYS, path);
		int schema = NpcFightJson.integer(root, "schema", -1, -1, 99, path);
		if (schema != SCHEMA) throw new NpcFightJson.ScriptException(path + ".schema",
				"unsupported schema " + schema);
		String character = NpcFightJson.string(root, "character", path);
		if (!ID.matcher(character).matches())
			throw new NpcFightJson.ScriptException(path + ".character", "must match " + ID.pattern());
		// "zabuza" or "missions/zabuza" passes for character "zabuza"; "zabuza_v2" does not.
		if (fileId != null && !fileId.equals(character) && !fileId.endsWith("/" + character))
			throw new NpcFightJson.ScriptException(path + ".character", "must equal the file name (" + fileId + ")");
		String basePath = character + ".base";
		JsonObject base = NpcFightJson.object(root.get("base"), basePath);
		NpcFightJson.onlyKeys(base, BASE_KEYS, basePath);
		Map<String, JsonObject> variants = new LinkedHashMap<>();
		if (NpcFightJson.has(root, "variants")) {
			JsonObject all = NpcFightJson.object(root.get("variants"), character + ".variants");
			// Only variants may use inherits and phases_max; the base check above rejects them.
			Set<String> allowed = new LinkedHashSet<>(BASE_KEYS);
			allowed.addAll(VARIANT_ONLY_KEYS);
			for (Map.Entry<String, JsonElement> one : all.entrySet()) {
				String vpath = character + ".variants." + one.getKey();
				if (!VARIANT_ID.matcher(one.getKey()).matches())
					throw new NpcFightJson.ScriptException(vpath, "variant ids must match " + VARIANT_ID.pattern());
				JsonObject v = NpcFightJson.object(one.getValue(), vpath);
				NpcFightJson.onlyKeys(v, allowed, vpath);
				variants.put(one.getKey(), v);
			}
		}
		NpcFightScript script = new NpcFightScript(character, base, variants);
		script.resolve(null); // fail fast: every resolvable view is checked at load, not at spawn
		// Resolving every variant here makes inherit cycles and unknown parents throw at load.
		for (String variantId : variants.keySet()) script.resolve(variantId);
		return script;
	}

	/** The resolved spec for a variant (null or unknown = the base), cached. */
	public synchronized NpcFightSpec resolve(String variantId) {
		// An unknown id falls back to the base and shares its cache entry.
		String key = variantId == null || !variants.containsKey(variantId) ? "" : variantId;
		NpcFightSpec cached = resolved.get(key);
		if (cached != null) return cached;
		JsonObject merged = merged(key.isEmpty() ? null : key);
		String path = character + (key.isEmpty() ? ".base" : ".variants." + key);
		NpcFightSpec spec = NpcFightSpec.parse(character, key, merged, path);
		resolved.put(key, spec);
		return spec;
	}

	/** The inherit-chain merge behind resolve(). */
	JsonObject merged(String variantId) {
		// Walks from the variant up its inherits chain, prepending each, so for A inherits B the
		// order is base, B, A and the most derived layer applies last.
		List<JsonObject> chain = new ArrayList<>();
		List<String> seen = new ArrayList<>();
		String cursor = variantId;
		while (cursor != null) {
			// Catches self-inheritance too, since the start id is already in seen.
			if (seen.contains(cursor)) throw new NpcFightJson.ScriptException(character + ".variants." + cursor,
					"inherits cycle " + seen);
			seen.add(cursor);
			JsonObject variant = variants.get(cursor);
			// The error is reported at the starting variant, not at the one naming the missing
			// parent.
			if (variant == null) throw new NpcFightJson.ScriptException(
					character + ".variants." + seen.get(0), "inherits unknown variant " + cursor);
			chain.add(0, variant);
			cursor = NpcFightJson.has(variant, "inherits")
					? NpcFightJson.stringValue(variant.get("inherits"), character + ".variants." + cursor + ".inherits")
					: null;
		}
		// Copied so merging never changes the stored base.
		JsonObject merged = NpcFightJson.copy(base);
		Integer phasesMax = null;
		for (JsonObject layer : chain) {
			for (Map.Entry<String, JsonElement> entry : layer.entrySet()) {
				String field = entry.getKey();
				JsonElement value = entry.getValue();
				if ("inherits".equals(field)) continue; // resolution bookkeeping, not content
				if ("phases_max".equals(field)) {
					// The most derived layer that sets phases_max wins; it is applied once after
					// all layers.
					phasesMax = NpcFightJson.integer(layer, field, 0, 1, 12, character + ".variants");
					continue; // a cap, not content: phases carry through or get cut below
				} else if ("stats".equals(field)) {
					merged.add(field, multiplyStats(merged.get(field), value));
				} else if ("phases".equals(field)) {
					merged.add(field, mergePhases(merged.get(field), value));
				} else if (MAP_MERGE_KEYS.contains(field)) {
					merged.add(field, mergeMap(merged.get(field), value));
				} else {
					merged.add(field, NpcFightJson.copy(value));
				}
			}
		}
		// The cut keeps the highest-hp phases only if some layer merged phases; otherwise the base
		// order stands. A cap larger than the list keeps all phases.
		if (phasesMax != null && NpcFightJson.has(merged, "phases")) {
			JsonArray phases = merged.getAsJsonArray("phases");
			JsonArray cut = new JsonArray();
			for (int i = 0; i < Math.min(phasesMax, phases.size()); i++) cut.add(phases.get(i));
			merged.add("phases", cut);
		}
		return merged;
	}

	/** Per-key multiply: numbers multiply onto the base (missing base key = 1.0), anything
	 *  else replaces like a scalar. */
	static JsonElement multiplyStats(JsonElement baseValue, JsonElement overlay) {
		JsonObject result = baseValue != null && baseValue.isJsonObject()
				? NpcFightJson.copy(baseValue.getAsJsonObject()) : new JsonObject();
		// A non-object overlay, including JSON null, replaces the whole stats field as given.
		if (overlay == null || !overlay.isJsonObject()) return overlay;
		for (Map.Entry<String, JsonElement> e : overlay.getAsJsonObject().entrySet()) {
			if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber()) {
				double base = result.has(e.getKey()) && result.get(e.getKey()).isJsonPrimitive()
						&& result.get(e.getKey()).getAsJsonPrimitive().isNumber()
						? result.get(e.getKey()).getAsDouble() : 1.0D;
				result.add(e.getKey(), new JsonPrimitive(base * e.getValue().getAsDouble()));
			} else {
				result.add(e.getKey(), NpcFightJson.copy(e.getValue()));
			}
		}
		return result;
	}

	static JsonElement mergeMap(JsonElement baseValue, JsonElement overlay) {
		// A non-object overlay replaces the whole field; nested objects under a key replace whole
		// rather than merging.
		if (overlay == null || !overlay.isJsonObject()) return overlay;
		JsonObject result = baseValue != null && baseValue.isJsonObject()
				? NpcFightJson.copy(baseValue.getAsJsonObject()) : new JsonObject();
		for (Map.Entry<String, JsonElement> e : overlay.getAsJsonObject().entrySet()) {
			if (e.getValue().isJsonNull()) result.remove(e.getKey());
			else result.add(e.getKey(), NpcFightJson.copy(e.getValue()));
		}
		return result;
	}

	/**
	 * Non-object phases are dropped from the base and skipped in the overlay. Overlay phases
	 * without an id are appended. With duplicate ids the last match takes the fields.
	 */
	static JsonElement mergePhases(JsonElement baseValue, JsonElement overlay) {
		if (overlay == null || !overlay.isJsonArray()) return overlay;
		List<JsonObject> merged = new ArrayList<>();
		if (baseValue != null && baseValue.isJsonArray())
			for (JsonElement p : baseValue.getAsJsonArray())
				if (p.isJsonObject()) merged.add(NpcFightJson.copy(p.getAsJsonObject()));
		for (JsonElement raw : overlay.getAsJsonArray()) {
			if (!raw.isJsonObject()) continue;
			JsonObject src = raw.getAsJsonObject();
			String id = src.has("id") && src.get("id").isJsonPrimitive() ? src.get("id").getAsString() : null;
			JsonObject existing = null;
			for (JsonObject candidate : merged)
				if (id != null && candidate.has("id") && id.equals(candidate.get("id").getAsString()))
					existing = candidate;
			if (existing == null) {
				merged.add(NpcFightJson.copy(src)); // a variant-authored extra phase
				continue;
			}
			for (Map.Entry<String, JsonElement> e : src.entrySet()) {
				// A null may remove any field, even id or hp.
				if (e.getValue().isJsonNull()) existing.remove(e.getKey());
				else existing.add(e.getKey(), NpcFightJson.copy(e.getValue()));
			}
		}
		// List.sort is stable, so phases with equal hp keep their order.
		merged.sort(new Comparator<JsonObject>() {
			@Override public int compare(JsonObject a, JsonObject b) {
				return Double.compare(hp(b), hp(a)); // descending by hp
			}
		});
		JsonArray array = new JsonArray();
		for (JsonObject phase : merged) array.add(phase);
		return array;
	}

	/**
	 * A missing or non-numeric hp sorts as 0, so such phases go last.
	 */
	private static double hp(JsonObject phase) {
		return phase.has("hp") && phase.get("hp").isJsonPrimitive()
				&& phase.get("hp").getAsJsonPrimitive().isNumber() ? phase.get("hp").getAsDouble() : 0.0D;
	}
}
