/*
 * Loads a bone hierarchy and keyframed clips from two bundled JSON assets into one shared
 * instance, then answers where named bones sit for a chosen animation moment. Each sample call
 * builds fresh per-bone channels, applies the requested clip and then the "flames" clip on top,
 * and wraps them in a Sample. Asking a Sample for an anchor resolves that bone's transform by
 * walking up its parent chain, caching matrices and anchors in that Sample. Matrices are
 * 16-element row-major arrays with translation in indices 3, 7 and 11.
 */
package net.mcreator.iceeramen.systems.jutsu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Samples the pivot-authored King of Hell geo/animation and computes world
 * anchors from bind matrices plus every sampled channel.
 */
public final class KingOfHellPose {
    public static final String REPAIR_ANCHOR = "repair_player_anchor";
    public static final String[] HAND_ANCHORS = {"left_hand_player_anchor", "right_hand_player_anchor"};
    public static final KingOfHellPose INSTANCE = new KingOfHellPose();
    /**
     * Insertion order follows the geometry file, so sample() creates channels in that order; a
     * repeated bone name keeps only the last entry.
     */
    private final Map<String, Bone> bones = new LinkedHashMap<>();
    private final Map<String, Clip> clips = new HashMap<>();

    private KingOfHellPose() {
        JsonObject model = read("geo/rinnegan_summon_king_hell.geo.json")
                .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        for (JsonElement element : model.getAsJsonArray("bones")) {
            JsonObject b = element.getAsJsonObject();
            Bone bone = new Bone(b);
            bones.put(bone.name, bone);
        }
        for (Map.Entry<String, JsonElement> entry : read("animations/rinnegan_summon_king_hell.animation.json")
                .getAsJsonObject("animations").entrySet()) {
            // Strips a fixed-length prefix without checking it, so a key such as
            // animation.king_of_hell.X is stored as X.
            clips.put(entry.getKey().substring("animation.king_of_hell.".length()), new Clip(entry.getValue().getAsJsonObject()));
        }
        // Checked during construction so a missing anchor bone fails when INSTANCE is created
        // rather than when an anchor is first requested.
        for (String anchor : Arrays.asList(REPAIR_ANCHOR, HAND_ANCHORS[0], HAND_ANCHORS[1])) {
            if (!bones.containsKey(anchor))
                throw new IllegalStateException("Missing King of Hell anchor: " + anchor);
        }
    }

    private static JsonObject read(String path) {
        try (InputStream stream = KingOfHellPose.class.getResourceAsStream("/assets/iceeramen/" + path)) {
            if (stream == null) throw new IllegalStateException("Missing King of Hell asset " + path);
            // Parsing finishes inside the try block, so the stream is closed only after the whole
            // object is read.
            return new JsonParser().parse(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read King of Hell asset", e);
        }
    }

    /**
     * KingOfHellLifecycle picks the clip name and its local time for the phase; lifeSeconds drives
     * only the flames clip.
     */
    public Sample sample(KingOfHellLifecycle.Phase phase, double phaseSeconds, double lifeSeconds) {
        return sample(KingOfHellLifecycle.clip(phase, phaseSeconds),
                KingOfHellLifecycle.clipTime(phase, phaseSeconds), lifeSeconds);
    }

    /**
     * An unknown clip name makes clips.get return null and the apply call throw. Because apply
     * assigns whole arrays, flames tracks overwrite any bone both clips animate; bones neither
     * clip touches keep the neutral Channels defaults.
     */
    public Sample sample(String name, double seconds, double flameSeconds) {
        Map<String, Channels> channels = new LinkedHashMap<>();
        for (String bone : bones.keySet()) channels.put(bone, new Channels());
        clips.get(name).apply(channels, seconds);
        clips.get("flames").apply(channels, flameSeconds);
        return new Sample(channels);
    }

    /**
     * Builds parent × channel offset × pivot × rotations × scale × inverse pivot, dividing units
     * by 16 and flipping y. Example: a parentless bone with pivot (8, 8, 16) and neutral channels
     * gets x=0.5, y=(24-8)/16=1, z=1, so its anchor is {0.5, 0.5, -1}. A cyclic parent chain would
     * recurse without end.
     */
    private double[] resolve(String name, Sample sample) {
        if (sample.matrices.containsKey(name)) return sample.matrices.get(name);
        Bone b = bones.get(name);
        Channels c = sample.channels.get(name);
        double[] m = b.parent == null ? identity() : resolve(b.parent, sample);
        m = mul(m, translation(c.position[0] / 16.0, -c.position[1] / 16.0, c.position[2] / 16.0));
        double x = b.pivot[0] / 16.0, y = (24.0 - b.pivot[1]) / 16.0, z = b.pivot[2] / 16.0;
        m = mul(m, translation(x, y, z));
        // Multiplying Z, then Y, then X on the right means a column vector is rotated about X
        // first.
        for (int axis = 2; axis >= 0; axis--) m = mul(m, rotation(axis, b.rotation[axis] + c.rotation[axis]));
        m = mul(m, scale(c.scale));
        // Taken before the pivot is undone, so the anchor is the pivot's position; a pivot height
        // of 24 maps to 1.5.
        sample.anchors.put(name, new double[]{m[3], 1.5 - m[7], -m[11]});
        m = mul(m, translation(-x, -y, -z));
        sample.matrices.put(name, m);
        return m;
    }

    public static final class Sample {
        public final Map<String, Channels> channels;
        private final Map<String, double[]> matrices = new HashMap<>();
        private final Map<String, double[]> anchors = new HashMap<>();

        Sample(Map<String, Channels> channels) {
            this.channels = Collections.unmodifiableMap(channels);
        }

        /**
         * Resolves lazily and returns a copy, so callers cannot alter the cached anchor.
         */
        public double[] anchor(String name) {
            INSTANCE.resolve(name, this);
            return anchors.get(name).clone();
        }

        /**
         * Counts every bone resolved so far, including ancestors pulled in by recursion.
         */
        int resolvedBoneCount() {
            return matrices.size();
        }
    }

    /**
     * Defaults are the neutral pose; Clip.apply replaces these arrays rather than writing into
     * them.
     */
    public static final class Channels {
        public double[] position = {0.0, 0.0, 0.0};
        public double[] rotation = {0.0, 0.0, 0.0};
        public double[] scale = {1.0, 1.0, 1.0};
    }

    private static final class Bone {
        final String name;
        final String parent;
        final double[] pivot;
        final double[] rotation;

        Bone(JsonObject b) {
            name = b.get("name").getAsString();
            parent = b.has("parent") ? b.get("parent").getAsString() : null;
            pivot = vector(b.get("pivot"), 0.0);
            rotation = vector(b.get("rotation"), 0.0);
        }
    }

    private static final class Clip {
        final double length;
        final boolean loop;
        final Map<String, Track[]> tracks = new HashMap<>();

        Clip(JsonObject json) {
            length = json.get("animation_length").getAsDouble();
            // Both a JSON boolean true and the string "true" enable looping; any other value, or
            // no value, clamps instead.
            loop = json.has("loop") && json.get("loop").isJsonPrimitive() && "true".equals(json.get("loop").getAsString());
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("bones").entrySet()) {
                JsonObject b = e.getValue().getAsJsonObject();
                tracks.put(e.getKey(), new Track[]{
                        new Track(b.get("position"), 0.0), new Track(b.get("rotation"), 0.0), new Track(b.get("scale"), 1.0)});
            }
        }

        void apply(Map<String, Channels> result, double time) {
            time = Math.max(0.0, time);
            // With length 2.0, time 5.0 becomes 1.0 when looping and 2.0 otherwise; negative times
            // were already raised to 0.
            time = loop ? time % length : Math.min(time, length);
            for (Map.Entry<String, Track[]> entry : tracks.entrySet()) {
                Channels c = result.get(entry.getKey());
                // A clip naming a bone absent from the geometry fails here, at sample time.
                if (c == null) throw new IllegalStateException("Unknown King of Hell bone " + entry.getKey());
                Track[] t = entry.getValue();
                c.position = t[0].at(time);
                c.rotation = t[1].at(time);
                c.scale = t[2].at(time);
            }
        }
    }

    private static final class Track {
        final NavigableMap<Double, Frame> frames = new TreeMap<>();

        Track(JsonElement json, double fallback) {
            // An absent value, a bare number or array, or an object with "vector" becomes one
            // constant frame at time 0.
            if (json == null || !json.isJsonObject() || json.getAsJsonObject().has("vector")) {
                frames.put(0.0, new Frame(json, fallback));
                return;
            }
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet())
                frames.put(Double.parseDouble(e.getKey()), new Frame(e.getValue(), fallback));
        }

        /**
         * Interpolates between the surrounding keys, using the later key's easing. Example: keys
         * 0→0 and 1→10 at time 0.25 give 2.5 linear, or about 1.46 with easeInOutSine since
         * t=(1-cos(π/4))/2≈0.146.
         */
        double[] at(double time) {
            Map.Entry<Double, Frame> lo = frames.floorEntry(time);
            Map.Entry<Double, Frame> hi = frames.higherEntry(time);
            // Only reached when time precedes the first key, for instance keys starting at 0.5, so
            // the first value is held.
            if (lo == null) return frames.firstEntry().getValue().v.clone();
            if (hi == null) return lo.getValue().v.clone();
            double t = (time - lo.getKey()) / (hi.getKey() - lo.getKey());
            if ("easeInOutSine".equals(hi.getValue().easing))
                t = (1.0 - Math.cos(Math.PI * t)) / 2.0;
            double[] a = lo.getValue().v, b = hi.getValue().v;
            return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
        }
    }

    private static final class Frame {
        final double[] v;
        final String easing;

        /**
         * A bare value or array is used directly; an object supplies "vector" and an optional
         * easing that defaults to linear.
         */
        Frame(JsonElement e, double fallback) {
            JsonObject o = e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
            v = vector(o == null ? e : o.get("vector"), fallback);
            easing = o != null && o.has("easing") ? o.get("easing").getAsString() : "linear";
            if (!"linear".equals(easing) && !"easeInOutSine".equals(easing))
                throw new IllegalStateException("Unsupported King of Hell easing " + easing);
        }
    }

    /**
     * A scalar fills all three axes, so a scale of 2 becomes {2, 2, 2}.
     */
    private static double[] vector(JsonElement e, double fallback) {
        if (e == null) return new double[]{fallback, fallback, fallback};
        if (e.isJsonPrimitive()) {
            double v = e.getAsDouble();
            return new double[]{v, v, v};
        }
        JsonArray a = e.getAsJsonArray();
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }

    private static double[] identity() {
        return new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    private static double[] translation(double x, double y, double z) {
        double[] m = identity();
        m[3] = x; m[7] = y; m[11] = z;
        return m;
    }

    private static double[] scale(double[] s) {
        double[] m = identity();
        m[0] = s[0]; m[5] = s[1]; m[10] = s[2];
        return m;
    }

    private static double[] rotation(int axis, double degrees) {
        double[] m = identity();
        double c = Math.cos(Math.toRadians(degrees)), s = Math.sin(Math.toRadians(degrees));
        // a and b are the other two axes in cyclic order; axis 0 gives a=1 and b=2, rotating y
        // toward z.
        int a = (axis + 1) % 3, b = (axis + 2) % 3;
        m[a * 4 + a] = c; m[a * 4 + b] = -s;
        m[b * 4 + a] = s; m[b * 4 + b] = c;
        return m;
    }

    /**
     * Row-major product a·b, so the right-hand factor acts first on a column vector.
     */
    private static double[] mul(double[] a, double[] b) {
        double[] c = new double[16];
        for (int r = 0; r < 4; r++) for (int col = 0; col < 4; col++)
            for (int k = 0; k < 4; k++) c[r * 4 + col] += a[r * 4 + k] * b[k * 4 + col];
        return c;
    }
}
