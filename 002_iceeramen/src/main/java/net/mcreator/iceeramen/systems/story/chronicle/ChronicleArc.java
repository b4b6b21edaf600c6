/*
 * Turns one arc JSON object into an immutable arc, throwing ChronicleJson.DataException with the
 * failing path (e.g. source.missions[2]) on the first bad value. The private constructor checks
 * the allowed keys, the schema and the id, then the required kind and the optional village and
 * act, and finally builds the missions in array order. Each mission receives this arc, its index
 * and the previous mission's id. Callers use parse, which first requires the element to be an
 * object.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * A chronicle arc: one JSON file holding a strictly ordered list of
 * missions, validated as it is parsed.
 */
public final class ChronicleArc {

    /** The only schema version this engine reads. */
    public static final int SCHEMA = 1;

    /** The arc's category. */
    public enum Kind {SAGA, CONVERGENCE, EXAM, SIDE, CHRONICLE, POWER, CLAN, TEST}

    /** Known villages; any other value is rejected. */
    public static final List<String> VILLAGES = Collections.unmodifiableList(Arrays.asList(
            "LEAF", "SAND", "STONE", "CLOUD", "MIST", "RAIN", "WATERFALL"));

    public final String id;
    public final Kind kind;
    @Nullable
    public final String village;
    /** Timeline act label ("P", "I".."V", "L") — content, not logic. */
    @Nullable
    public final String act;
    public final List<ChronicleMission> missions;

    private ChronicleArc(JsonObject json, String source) {
        ChronicleJson.onlyKeys(json, ChronicleJson.keys(
                "schema", "arc", "kind", "village", "act", "missions"), source);
        int schema = ChronicleJson.integer(json, "schema", 0, 0, 99, source);
        // Any schema other than SCHEMA, such as 2, stops the parse here.
        if (schema != SCHEMA) {
            throw new ChronicleJson.DataException(source + ".schema",
                    "must be " + SCHEMA);
        }
        id = ChronicleJson.id(json, "arc", source);
        // The arc id must match its source name, so source "leaf_arc" needs "arc": "leaf_arc".
        if (!id.equals(source)) {
            throw new ChronicleJson.DataException(source + ".arc",
                    "must equal the file name (" + source + ")");
        }
        kind = ChronicleJson.enumValue(json, "kind", Kind.class, null, source);
        if (kind == null) {
            throw new ChronicleJson.DataException(source + ".kind", "is required");
        }
        // The village is upper-cased before the check, so "leaf" is accepted and stored as "LEAF".
        String villageRaw = ChronicleJson.has(json, "village")
                ? ChronicleJson.string(json, "village", source).toUpperCase(Locale.ROOT) : null;
        if (villageRaw != null && !VILLAGES.contains(villageRaw)) {
            throw new ChronicleJson.DataException(source + ".village",
                    "unknown village " + villageRaw + " (allowed: " + VILLAGES + ")");
        }
        village = villageRaw;
        act = ChronicleJson.has(json, "act")
                ? ChronicleJson.string(json, "act", source) : null;
        // String.matches needs the whole label to match and does no case folding, so "IV" passes
        // while "iv" and "VI" fail.
        if (act != null && !act.matches("P|I|II|III|IV|V|L")) {
            throw new ChronicleJson.DataException(source + ".act",
                    "must be P, I, II, III, IV, V or L");
        }

        JsonArray missionArray = ChronicleJson.array(json, "missions", source);
        if (missionArray.size() == 0) {
            throw new ChronicleJson.DataException(source + ".missions",
                    "needs at least one mission");
        }
        List<ChronicleMission> parsed = new ArrayList<>();
        // Holds the id of the mission parsed just before; it is null for index 0, so the first
        // mission gets no predecessor.
        String previous = null;
        for (int index = 0; index < missionArray.size(); index++) {
            JsonElement element = missionArray.get(index);
            ChronicleMission mission = new ChronicleMission(
                    ChronicleJson.object(element, source + ".missions[" + index + "]"),
                    this, index, previous, source + ".missions[" + index + "]");
            // Linear scan of the missions already parsed; the error is reported at the index of
            // the second occurrence of the id.
            for (ChronicleMission existing : parsed) {
                if (existing.id.equals(mission.id)) {
                    throw new ChronicleJson.DataException(source + ".missions[" + index + "]",
                            "duplicate mission " + mission.id);
                }
            }
            parsed.add(mission);
            previous = mission.id;
        }
        // Wrapped as an unmodifiable view, so callers cannot add to, remove from or reorder the
        // missions.
        missions = Collections.unmodifiableList(parsed);
    }

    static ChronicleArc parse(JsonElement element, String source) {
        return new ChronicleArc(ChronicleJson.object(element, source), source);
    }
}
