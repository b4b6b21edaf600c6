package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TranslationTextComponent;

/**
 * The composed chronicle prose, and English for it.
 *
 * <p>Lines come from two sources: the data pack's text files under {@code chronicle/text}, and the English lines of
 * {@code lang/en_us.json} whose keys start with one of {@link #LANG_PREFIXES}. A lookup tries the data pack first, then
 * English, and shows the key itself when neither has the line.
 */
public final class ChronicleText {

    /** The data-pack folder the composed lines live under. */
    public static final String TEXT_FOLDER = "chronicle/text";

    /** Key prefixes of the English lines this system reads from the lang file. */
    private static final String[] LANG_PREFIXES = { "chronicle.", "story.fight." };

    /** Loaded once, on first lookup. */
    private static volatile Map<String, String> english;

    /** The data pack's lines, key to line. */
    private static volatile Map<String, String> data = Collections.emptyMap();

    private ChronicleText() {
    }

    /**
     * The line for {@code key}: the data pack first, then English, then the key itself.
     */
    public static String get(String key) {
        if (key == null)
            return "";
        // Data-pack lines override English lines with the same key. Since apply swaps data as a
        // whole map, one lookup reads either the old table or the new one, never a mix.
        String translated = data.get(key);
        if (translated == null)
            translated = table().get(key);
        return translated != null ? translated : key;
    }

    public static boolean has(String key) {
        // A null key counts as unknown here, whereas get returns "" for it.
        return key != null && (data.containsKey(key) || table().containsKey(key));
    }

    /** The line as a component; a key this system does not know becomes a translation component. */
    public static IFormattableTextComponent component(@Nullable String key) {
        if (key == null)
            return new StringTextComponent("");
        // Keys neither source holds become translation components, so the client's own lang files
        // can still resolve them instead of the raw key showing.
        return has(key) ? new StringTextComponent(get(key)) : new TranslationTextComponent(key);
    }

    /** The line with {@code {player}} - and only that - filled in. */
    public static String forPlayer(String key, String playerName) {
        // Only the literal {player} token is replaced, at every occurrence. For example, "{player}
        // wins" with name N gives "N wins". A null name removes the token.
        return get(key).replace("{player}", playerName == null ? "" : playerName);
    }

    /**
     * Read the data pack's lines into one key to line table, collecting every problem instead of stopping at the first.
     *
     * <p>A key defined in two files keeps its first line and reports the second.
     */
    public static Map<String, String> parse(Map<String, JsonElement> files, List<String> problems) {
        // Lines keep the order they were first read in. definedIn maps each accepted key to the
        // file of its most recent accepted definition.
        Map<String, String> lines = new LinkedHashMap<>();
        Map<String, String> definedIn = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : files.entrySet()) {
            JsonElement root = entry.getValue();
            if (root == null || !root.isJsonObject()) {
                problems.add(TEXT_FOLDER + "/" + entry.getKey() + ": not a JSON object of key -> line");
                continue;
            }
            for (Map.Entry<String, JsonElement> line : root.getAsJsonObject().entrySet()) {
                String key = line.getKey();
                JsonElement value = line.getValue();
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                    problems.add(TEXT_FOLDER + "/" + entry.getKey() + ": " + key + " is not a string");
                    continue;
                }
                String text = value.getAsString();
                // Whitespace-only lines are rejected as well. Rejected lines never reach
                // definedIn, so a later file's valid line for the same key is still kept.
                if (text.trim().isEmpty()) {
                    problems.add(TEXT_FOLDER + "/" + entry.getKey() + ": " + key + " is empty");
                    continue;
                }
                // definedIn now holds this file, so with three definitions the third is reported
                // against the second. The kept line is still the first.
                String earlier = definedIn.put(key, entry.getKey());
                if (earlier != null) {
                    problems.add(TEXT_FOLDER + "/" + entry.getKey() + ": " + key + " is also in " + earlier);
                    continue;
                }
                lines.put(key, text);
            }
        }
        return lines;
    }

    static List<String> apply(Map<String, JsonElement> files) {
        List<String> problems = new ArrayList<>();
        // The whole table is replaced, even when problems were found. Only the rejected lines are
        // dropped.
        data = Collections.unmodifiableMap(parse(files, problems));
        return problems;
    }

    /** The number of composed lines currently loaded. */
    public static int dataSize() {
        return data.size();
    }

    /** English, read once from the mod's lang file. */
    private static Map<String, String> table() {
        // English is read lazily, at most once per successful publish. The volatile field hands
        // other threads the fully built map.
        Map<String, String> loaded = english;
        if (loaded != null)
            return loaded;
        Map<String, String> keys = new HashMap<>();
        // A missing lang file gives an empty English table rather than an error.
        try (InputStream in = ChronicleText.class.getResourceAsStream("/assets/iceeramen/lang/en_us.json")) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                        if (!entry.getValue().isJsonPrimitive())
                            continue; // only primitive values are kept
                        for (String prefix : LANG_PREFIXES) {
                            if (entry.getKey().startsWith(prefix)) {
                                keys.put(entry.getKey(), entry.getValue().getAsString());
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception unreadable) {
            // Any failure, including a root that is not an object, leaves English empty. That
            // empty table is still cached, so it is not retried.
            IceeramenMod.LOGGER.warn("Chronicle English text could not be read: {}", unreadable.getMessage());
        }
        english = Collections.unmodifiableMap(keys);
        return english;
    }
}
