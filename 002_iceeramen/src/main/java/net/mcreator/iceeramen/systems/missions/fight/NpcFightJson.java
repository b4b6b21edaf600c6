/*
 * Provides strict readers over Gson trees, each of which takes the path of the node being read and
 * extends it with ".key" or "[i]" so that a ScriptException names the exact place that failed. The
 * object and onlyKeys methods check the shape of a node, and the value readers then pull single
 * fields. Optional readers return their fallback when the key is absent or JSON null; required
 * readers throw instead. The copy methods give a deep clone of a tree, so that changing the clone
 * leaves its source unchanged.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Shared, strict reader helpers for the fight DSL. Malformed values and unknown keys are rejected with
 * a {@link ScriptException}.
 */
final class NpcFightJson {
    private NpcFightJson() {
    }

    /** A schema violation with a JSON-pointer-ish path to the offending key. */
    static final class ScriptException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        /**
         * The message joins path and reason, so path "fight.win" with reason "is required" reads
         * "fight.win: is required"; as an IllegalArgumentException it is unchecked and needs no
         * throws clause.
         */
        ScriptException(String path, String reason) {
            super(path + ": " + reason);
        }
    }

    /**
     * A LinkedHashSet keeps the order the keys were given in, so the "allowed" list in onlyKeys
     * errors prints them in that order; the set cannot be changed afterwards.
     */
    static Set<String> keys(String... allowed) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(allowed)));
    }

    /**
     * A null element covers a missing key, because JsonObject.get returns null for a key it does
     * not have.
     */
    static JsonObject object(JsonElement element, String path) {
        if (element == null || !element.isJsonObject())
            throw new ScriptException(path, "must be an object");
        return element.getAsJsonObject();
    }

    /**
     * Stops at the first key not in the set, and the error path ends with that key's name.
     */
    static void onlyKeys(JsonObject json, Set<String> allowed, String path) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet())
            if (!allowed.contains(entry.getKey()))
                throw new ScriptException(path + "." + entry.getKey(), "unknown key (allowed: " + allowed + ")");
    }

    /**
     * An explicit JSON null counts as absent, so optional readers fall back on it and required
     * readers report it as missing.
     */
    static boolean has(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }

    static String string(JsonObject json, String key, String path) {
        if (!has(json, key))
            throw new ScriptException(path + "." + key, "is required");
        return stringValue(json.get(key), path + "." + key);
    }

    /**
     * The fallback is used only when the key is absent or null; a present value that is not a
     * string, or that is blank, still throws.
     */
    static String string(JsonObject json, String key, String fallback, String path) {
        return has(json, key) ? stringValue(json.get(key), path + "." + key) : fallback;
    }

    /**
     * The value is trimmed before the empty check, so " x " yields "x" and "   " is rejected as
     * empty.
     */
    static String stringValue(JsonElement element, String path) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
            throw new ScriptException(path, "must be a string");
        String value = element.getAsString().trim();
        if (value.isEmpty())
            throw new ScriptException(path, "must not be empty");
        return value;
    }

    /**
     * Both bounds are inclusive; NaN is rejected on its own line because it fails every comparison
     * and would otherwise pass the range check.
     */
    static double number(JsonObject json, String key, double fallback, double min, double max, String path) {
        if (!has(json, key))
            return fallback;
        JsonElement element = json.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber())
            throw new ScriptException(path + "." + key, "must be a number");
        double value = element.getAsDouble();
        if (Double.isNaN(value) || value < min || value > max)
            throw new ScriptException(path + "." + key, "must be within [" + min + ", " + max + "], got " + value);
        return value;
    }

    static double requiredNumber(JsonObject json, String key, double min, double max, String path) {
        if (!has(json, key))
            throw new ScriptException(path + "." + key, "is required");
        // The fallback 0 passed here is never used, because presence was checked just above.
        return number(json, key, 0, min, max, path);
    }

    static int integer(JsonObject json, String key, int fallback, int min, int max, String path) {
        // The range is checked first and then the whole-number test: 2.5 with bounds [0, 10]
        // passes the range but is rejected here. Because min and max are ints, the cast below
        // cannot overflow.
        double value = number(json, key, fallback, min, max, path);
        if (value != Math.rint(value))
            throw new ScriptException(path + "." + key, "must be a whole number");
        return (int) value;
    }

    static boolean bool(JsonObject json, String key, boolean fallback, String path) {
        if (!has(json, key))
            return fallback;
        JsonElement element = json.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean())
            throw new ScriptException(path + "." + key, "must be true or false");
        return element.getAsBoolean();
    }

    static List<String> strings(JsonObject json, String key, String path) {
        if (!has(json, key))
            return Collections.emptyList();
        JsonElement element = json.get(key);
        if (!element.isJsonArray())
            throw new ScriptException(path + "." + key, "must be a list");
        List<String> result = new ArrayList<>();
        JsonArray array = element.getAsJsonArray();
        // Duplicates are compared after trimming, so "a" and " a " count as the same entry; order
        // is kept and the returned list cannot be modified.
        for (int i = 0; i < array.size(); i++) {
            String value = stringValue(array.get(i), path + "." + key + "[" + i + "]");
            if (result.contains(value))
                throw new ScriptException(path + "." + key + "[" + i + "]", "duplicate " + value);
            result.add(value);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Reads a {@code [min, max]} integer range. Returns an int[2].
     */
    static int[] range(JsonObject json, String key, int[] fallback, int min, int max, String path) {
        // The fallback array is returned as the same instance, not a copy.
        if (!has(json, key))
            return fallback;
        JsonElement element = json.get(key);
        String at = path + "." + key;
        // Anything that is not an array of exactly two elements, such as a bare number or [1, 2,
        // 3], falls through to the "must be [min, max]" error.
        if (element.isJsonArray() && element.getAsJsonArray().size() == 2) {
            int[] result = new int[2];
            for (int i = 0; i < 2; i++) {
                JsonElement value = element.getAsJsonArray().get(i);
                // The element is tested as a whole number on its double value before getAsInt, so
                // 1.5 is rejected rather than truncated to 1.
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                        || value.getAsDouble() != Math.rint(value.getAsDouble()))
                    throw new ScriptException(at + "[" + i + "]", "must be a whole number");
                result[i] = value.getAsInt();
                if (result[i] < min || result[i] > max)
                    throw new ScriptException(at + "[" + i + "]", "must be within [" + min + ", " + max + "]");
            }
            // Equal ends are allowed, so [3, 3] is a valid range, while [3, 1] throws.
            if (result[0] > result[1])
                throw new ScriptException(at, "min must not exceed max");
            return result;
        }
        throw new ScriptException(at, "must be [min, max]");
    }

    /** Reads a {@code [min, max]} decimal range. Returns a double[2]. */
    static double[] decimalRange(JsonObject json, String key, double[] fallback, double min, double max,
            String path) {
        if (!has(json, key))
            return fallback;
        JsonElement element = json.get(key);
        String at = path + "." + key;
        // This works like range but keeps fractions, so [0.5, 1.5] is accepted as it is.
        if (element.isJsonArray() && element.getAsJsonArray().size() == 2) {
            double[] result = new double[2];
            for (int i = 0; i < 2; i++) {
                JsonElement value = element.getAsJsonArray().get(i);
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
                    throw new ScriptException(at + "[" + i + "]", "must be a number");
                result[i] = value.getAsDouble();
                if (result[i] < min || result[i] > max)
                    throw new ScriptException(at + "[" + i + "]", "must be within [" + min + ", " + max + "]");
            }
            if (result[0] > result[1])
                throw new ScriptException(at, "min must not exceed max");
            return result;
        }
        throw new ScriptException(at, "must be [min, max]");
    }

    static <E extends Enum<E>> E enumValue(JsonObject json, String key, Class<E> type, E fallback, String path) {
        if (!has(json, key))
            return fallback;
        String raw = stringValue(json.get(key), path + "." + key);
        try {
            // The value is upper-cased with Locale.ROOT, so "boss" resolves to a constant named
            // BOSS whatever the server's default locale is.
            return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The error message lists every constant of the enum, which shows the valid spellings.
            throw new ScriptException(path + "." + key,
                    "unknown value " + raw + " (allowed: " + Arrays.toString(type.getEnumConstants()) + ")");
        }
    }

    /** Deep copy of a JSON tree; primitives and nulls are returned as they are. */
    static JsonElement copy(JsonElement element) {
        // Gson primitives cannot be changed after they are created, so sharing them between the
        // source and the copy is harmless; only arrays and objects are rebuilt, recursively and in
        // the same key order.
        if (element == null || element.isJsonNull() || element.isJsonPrimitive())
            return element;
        if (element.isJsonArray()) {
            JsonArray result = new JsonArray();
            for (JsonElement item : element.getAsJsonArray())
                result.add(copy(item));
            return result;
        }
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet())
            result.add(entry.getKey(), copy(entry.getValue()));
        return result;
    }

    static JsonObject copy(JsonObject object) {
        // The cast holds because copying an object yields a new JsonObject, and a null input comes
        // back as null.
        return (JsonObject) copy((JsonElement) object);
    }

    /** Convenience: a single string element. */
    static JsonPrimitive primitive(String value) {
        return new JsonPrimitive(value);
    }
}
