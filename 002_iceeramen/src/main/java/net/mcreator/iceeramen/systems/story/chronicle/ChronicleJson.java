/*
 * Reads typed values out of Gson JSON objects and throws a DataException for any missing,
 * mistyped, empty, out-of-range or unknown value. Each accessor takes the path of the object being
 * read and appends ".key" or "[i]", so the message names the exact spot, such as "root.items[1]:
 * must be a string". A caller checks an element with object(), rejects stray keys with onlyKeys()
 * against a keys() set, and then calls the getters. Optional getters return their fallback when
 * the key is absent or JSON null, while string(object, key, path) and id() throw "is required".
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Strict, typed access to the arc JSONs. Everything here THROWS — a data file
 * with a misspelled key or a wrong-typed value must fail the load loudly, never
 * silently default.
 */
final class ChronicleJson {
    private ChronicleJson() {}

    /**
     * Because this is an IllegalArgumentException, callers that catch that type also catch every
     * load failure raised here.
     */
    static final class DataException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        DataException(String path, String message) {
            super(path + ": " + message);
        }
    }

    /** An insertion-ordered allowed-key set. */
    static Set<String> keys(String... allowed) {
        // A LinkedHashSet keeps the declared order, so the allowed list in onlyKeys' message
        // prints in that order, and duplicate names collapse into one.
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(allowed)));
    }

    static JsonObject object(JsonElement element, String path) {
        if (element == null || !element.isJsonObject())
            throw new DataException(path, "must be an object");
        return element.getAsJsonObject();
    }

    /** Fails on any key outside {@code allowed} — the typo-catcher. */
    static void onlyKeys(JsonObject object, Set<String> allowed, String path) {
        // Only extra keys are rejected here; a missing required key is reported later by the
        // getter that needs it.
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (!allowed.contains(entry.getKey()))
                throw new DataException(path + "." + entry.getKey(),
                        "unknown key (allowed: " + allowed + ")");
        }
    }

    static boolean has(JsonObject object, String key) {
        // A key set to JSON null counts as absent, so optional getters return their fallback and
        // required ones report "is required".
        return object.has(key) && !object.get(key).isJsonNull();
    }

    static String string(JsonObject object, String key, String path) {
        if (!has(object, key))
            throw new DataException(path + "." + key, "is required");
        return stringValue(object.get(key), path + "." + key);
    }

    static String string(JsonObject object, String key, String fallback, String path) {
        return has(object, key) ? stringValue(object.get(key), path + "." + key) : fallback;
    }

    static String stringValue(JsonElement value, String path) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            throw new DataException(path, "must be a string");
        // Trimming comes before the empty check, so "  " fails as empty and " a " returns "a".
        String string = value.getAsString().trim();
        if (string.isEmpty())
            throw new DataException(path, "must not be empty");
        return string;
    }

    /** An id body: letters, digits, '_', '.', '-'. */
    static String id(JsonObject object, String key, String path) {
        String value = string(object, key, path);
        // The pattern is tested on the trimmed value, so "a b" fails on its inner space while " ab
        // " passes as "ab".
        if (!value.matches("[A-Za-z0-9_.\\-]+"))
            throw new DataException(path + "." + key,
                    "must use only letters, digits, '_', '.' or '-'");
        return value;
    }

    static double number(JsonObject object, String key, double fallback, double min, double max, String path) {
        if (!has(object, key))
            return fallback;
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber())
            throw new DataException(path + "." + key, "must be a number");
        double value = element.getAsDouble();
        // NaN needs its own check because every comparison with NaN is false, so the range test
        // alone would let it through. A fallback is returned without being range-checked.
        if (Double.isNaN(value) || value < min || value > max)
            throw new DataException(path + "." + key,
                    "must be within [" + min + ", " + max + "], got " + value);
        return value;
    }

    static int integer(JsonObject object, String key, int fallback, int min, int max, String path) {
        // The range check runs before the whole-number check, so a value that reaches the cast
        // lies within the int bounds min and max and cannot overflow. For example, 3.0 returns 3
        // and 2.5 throws.
        double value = number(object, key, fallback, min, max, path);
        if (value != Math.rint(value))
            throw new DataException(path + "." + key, "must be a whole number");
        return (int) value;
    }

    static boolean bool(JsonObject object, String key, boolean fallback, String path) {
        if (!has(object, key))
            return fallback;
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean())
            throw new DataException(path + "." + key, "must be true or false");
        return element.getAsBoolean();
    }

    static List<String> strings(JsonObject object, String key, String path) {
        if (!has(object, key))
            return Collections.emptyList();
        JsonElement element = object.get(key);
        if (!element.isJsonArray())
            throw new DataException(path + "." + key, "must be a list");
        List<String> result = new ArrayList<>();
        JsonArray array = element.getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            String value = stringValue(array.get(i), path + "." + key + "[" + i + "]");
            // Values are compared after trimming, so "a" and " a" count as duplicates. contains()
            // scans the list, so the check grows quadratically with list length.
            if (result.contains(value))
                throw new DataException(path + "." + key + "[" + i + "]", "duplicate " + value);
            result.add(value);
        }
        return Collections.unmodifiableList(result);
    }

    static JsonArray array(JsonObject object, String key, String path) {
        if (!has(object, key))
            return new JsonArray();
        JsonElement element = object.get(key);
        if (!element.isJsonArray())
            throw new DataException(path + "." + key, "must be a list");
        return element.getAsJsonArray();
    }

    static int[] position(JsonElement element, String path) {
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() != 3)
            throw new DataException(path, "must be [x, y, z]");
        int[] xyz = new int[3];
        for (int i = 0; i < 3; i++) {
            JsonElement value = element.getAsJsonArray().get(i);
            // Each component must be a number equal to its rounded value before getAsInt is read,
            // so 1.5 throws instead of truncating to 1.
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                    || value.getAsDouble() != Math.rint(value.getAsDouble()))
                throw new DataException(path + "[" + i + "]", "must be a whole number");
            xyz[i] = value.getAsInt();
        }
        // Only y is bounded, to [0, 255]; x and z accept any whole number.
        if (xyz[1] < 0 || xyz[1] > 255)
            throw new DataException(path + "[1]", "y must be within [0, 255]");
        return xyz;
    }

    /** An enum value from its constant name (trimmed, case-insensitive). */
    static <T extends Enum<T>> T enumValue(JsonObject object, String key, Class<T> type, T fallback, String path) {
        if (!has(object, key))
            return fallback;
        return enumOf(stringValue(object.get(key), path + "." + key), type, path + "." + key);
    }

    static <T extends Enum<T>> T enumOf(String value, Class<T> type, String path) {
        try {
            // Upper-casing with Locale.ROOT avoids locale-specific mappings such as the Turkish
            // dotless i, so constant lookup behaves the same in every default locale.
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new DataException(path,
                    "unknown value " + value + " (allowed: " + Arrays.toString(type.getEnumConstants()) + ")");
        }
    }
}
