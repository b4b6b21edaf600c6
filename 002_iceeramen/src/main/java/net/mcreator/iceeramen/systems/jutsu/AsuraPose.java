/*
 * Loads a bone hierarchy and keyframed clips from bundled JSON into one shared instance and
 * samples them into a pose. A sample starts every bone at rest and layers the idle clip, then the
 * optional run, stab and hand clips. It then lets the caller replace root bones and resolves each
 * bone's 4x4 transform through its parent chain. Resolving also records one point per bone, which
 * callers read with Sample.anchor. Positions and pivots are in model pixels and are divided by 16
 * to get blocks, and rotations are in degrees.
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
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.TreeMap;

public final class AsuraPose {
    /**
     * These are the bones whose points callers read; the constructor fails unless each one is in
     * the geometry.
     */
    public static final String[] HANDS = {"RightExtraArm1Hand", "LeftExtraArm1Hand", "RightExtraArm2Hand", "LeftExtraArm2Hand"};
    /**
     * Only these bones can be replaced through the baseHeadBody map passed to sample.
     */
    public static final String[] ROOTS = {"Head", "Body", "RightArm", "LeftArm", "RightLeg", "LeftLeg"};
    /**
     * The instance is built during class initialization, so a missing or malformed asset fails on
     * first use of the class.
     */
    public static final AsuraPose INSTANCE = new AsuraPose();
    /**
     * Insertion order follows the geometry file and fixes the order in which sample fills and
     * resolves bones.
     */
    private final Map<String, Bone> bones = new LinkedHashMap<>();
    private final Map<String, Clip> clips = new HashMap<>();

    private AsuraPose() {
        JsonObject geometry = read("geo/rinnegan_asura_mode.geo.json").getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();

        for(JsonElement element : geometry.getAsJsonArray("bones")) {
            Bone bone = new Bone(element.getAsJsonObject());
            this.bones.put(bone.name, bone);
        }

        for(Entry<String, JsonElement> entry : read("animations/rinnegan_asura_mode.animation.json").getAsJsonObject("animations").entrySet()) {
            this.clips.put(entry.getKey(), new Clip(entry.getValue().getAsJsonObject()));
        }

        for(String hand : Arrays.asList(HANDS)) {
            if (!this.bones.containsKey(hand)) {
                throw new IllegalStateException("Missing Asura anchor: " + hand);
            }
        }

    }

    /**
     * Reads a JSON object from the classpath under /assets/iceeramen/ and closes the stream on
     * every path. If parsing already failed, an error while closing is attached to it as
     * suppressed. An IOException becomes an IllegalStateException, the same type thrown when the
     * resource is missing.
     */
    private static JsonObject read(String resource) {
        try {
            InputStream stream = AsuraPose.class.getResourceAsStream("/assets/iceeramen/" + resource);
            Throwable failure = null;

            JsonObject result;
            try {
                if (stream == null) {
                    throw new IllegalStateException("Missing Asura asset " + resource);
                }

                result = (new JsonParser()).parse(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Throwable thrown) {
                failure = thrown;
                throw thrown;
            } finally {
                if (stream != null) {
                    if (failure != null) {
                        try {
                            stream.close();
                        } catch (Throwable suppressed) {
                            failure.addSuppressed(suppressed);
                        }
                    } else {
                        stream.close();
                    }
                }

            }

            return result;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read Asura asset", e);
        }
    }

    public Sample sample(String hand, double idleAge, double stabAge, boolean running) {
        return this.sample(hand, idleAge, stabAge, running, Collections.emptyMap());
    }

    public Sample sample(String hand, double idleAge, double stabAge, boolean running, Map<String, AsuraPose.Channels> baseHeadBody) {
        // Each bone gets fresh rest channels, so a bone that no clip touches stays at identity.
        Map<String, AsuraPose.Channels> local = new LinkedHashMap<>();

        for(String name : this.bones.keySet()) {
            local.put(name, new AsuraPose.Channels());
        }

        // Order matters here: apply replaces all three channels of every bone a clip names, so a
        // later clip wins over an earlier one, bone by bone. The run and hand clips share the idle
        // clock.
        this.clips.get("idle").apply(local, idleAge);
        if (running) {
            this.clips.get("run").apply(local, idleAge);
        }

        // A negative stab age, or one of 1 or more, skips the stab layer.
        if (stabAge >= 0.0 && stabAge < 1.0) {
            this.clips.get("stab").apply(local, stabAge);
        }

        // The hand name doubles as a clip key, and null means no hand layer.
        if (hand != null) {
            this.clips.get(hand).apply(local, idleAge);
        }

        // Overrides are applied after all clips and replace the whole Channels object of a root
        // bone, so they win over any animation of it.
        for(String name : ROOTS) {
            if (baseHeadBody.containsKey(name)) {
                local.put(name, baseHeadBody.get(name));
            }
        }

        Sample out = new Sample(local);

        for(String name : this.bones.keySet()) {
            this.resolve(name, out);
        }

        return out;
    }

    /**
     * Maps a progress t in 0 to 1 onto a curve where every case gives 0 at t=0 and 1 at t=1. At
     * t=0.5, easeInOutSine gives 0.5, easeOutQuad gives 0.75 and easeInSine about 0.293.
     */
    public static double ease(String name, double t) {
        switch (name) {
            case "linear":
                return t;
            case "easeInOutSine":
                return (1.0 - Math.cos(Math.PI * t)) / 2.0;
            case "easeOutSine":
                return Math.sin(t * Math.PI / 2.0);
            case "easeInSine":
                return 1.0 - Math.cos(t * Math.PI / 2.0);
            case "easeOutQuad":
                return 1.0 - (1.0 - t) * (1.0 - t);
            default:
                throw new IllegalStateException("Unsupported Asura easing " + name);
        }
    }

    /**
     * The transform is parent × translate(animated position) × translate(pivot) × rotate × scale ×
     * translate(−pivot), so rotation and scale act around the pivot. Results are cached in the
     * sample, so a parent shared by several children is resolved only once.
     */
    private double[] resolve(String name, Sample out) {
        if (out.matrices.containsKey(name)) {
            return out.matrices.get(name);
        } else {
            Bone bone = this.bones.get(name);
            AsuraPose.Channels value = out.channels.get(name);
            double[] matrix = bone.parent == null ? identity() : this.resolve(bone.parent, out);
            matrix = mul(matrix, translation(value.position[0] / 16.0, -value.position[1] / 16.0, value.position[2] / 16.0));
            // Pivot in block units, with the model's y axis flipped around 24 pixels.
            double x = bone.pivot[0] / 16.0;
            double y = (24.0 - bone.pivot[1]) / 16.0;
            double z = bone.pivot[2] / 16.0;
            matrix = mul(matrix, translation(x, y, z));

            // Multiplying axis 2 first means a point is rotated about X, then Y, then Z.
            for(int axis = 2; axis >= 0; --axis) {
                matrix = mul(matrix, rotation(axis, bone.rotation[axis] + value.rotation[axis]));
            }

            matrix = mul(matrix, scale(value.scale));
            // The point is the translation column taken while the matrix still sits at the pivot,
            // with y and z mapped back. For example, a root bone at rest with pivot (8, 24, 0)
            // gives (0.5, 1.5, 0).
            out.anchors.put(name, new double[]{matrix[3], 1.5 - matrix[7], -matrix[11]});
            matrix = mul(matrix, translation(-x, -y, -z));
            out.matrices.put(name, matrix);
            return matrix;
        }
    }

    /**
     * An absent element gives the fallback three times, a single number fills all three axes, and
     * an array gives its first three entries.
     */
    private static double[] vector(JsonElement element, double fallback) {
        if (element == null) {
            return new double[]{fallback, fallback, fallback};
        } else if (element.isJsonPrimitive()) {
            double value = element.getAsDouble();
            return new double[]{value, value, value};
        } else {
            JsonArray array = element.getAsJsonArray();
            return new double[]{array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()};
        }
    }

    private static double[] identity() {
        return new double[]{1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0};
    }

    /**
     * Matrices are row-major 4x4 arrays, with the translation in elements 3, 7 and 11.
     */
    private static double[] translation(double x, double y, double z) {
        double[] m = identity();
        m[3] = x;
        m[7] = y;
        m[11] = z;
        return m;
    }

    private static double[] scale(double[] s) {
        double[] m = identity();
        m[0] = s[0];
        m[5] = s[1];
        m[10] = s[2];
        return m;
    }

    /**
     * Rotates in the plane of the other two axes, taken in cyclic order, which keeps every axis
     * right-handed; for axis 1 this puts s at element 2 and −s at element 8.
     */
    private static double[] rotation(int axis, double degrees) {
        double[] m = identity();
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        int a = (axis + 1) % 3;
        int b = (axis + 2) % 3;
        m[a * 4 + a] = c;
        m[a * 4 + b] = -s;
        m[b * 4 + a] = s;
        m[b * 4 + b] = c;
        return m;
    }

    /**
     * This is the row-major product left × right, so chaining mul(matrix, next) applies next to a
     * point before everything already in matrix.
     */
    private static double[] mul(double[] left, double[] right) {
        double[] out = new double[16];

        for(int row = 0; row < 4; ++row) {
            for(int col = 0; col < 4; ++col) {
                for(int i = 0; i < 4; ++i) {
                    out[row * 4 + col] += left[row * 4 + i] * right[i * 4 + col];
                }
            }
        }

        return out;
    }

    private static final class Bone {
        final String name;
        final String parent;
        final double[] pivot;
        final double[] rotation;

        Bone(JsonObject json) {
            this.name = json.get("name").getAsString();
            this.parent = json.has("parent") ? json.get("parent").getAsString() : null;
            this.pivot = AsuraPose.vector(json.get("pivot"), 0.0);
            this.rotation = AsuraPose.vector(json.get("rotation"), 0.0);
        }
    }

    /**
     * Rotation is added to the bone's rest rotation, and the defaults are the rest pose.
     */
    public static final class Channels {
        public double[] position = new double[]{0.0, 0.0, 0.0};
        public double[] rotation = new double[]{0.0, 0.0, 0.0};
        public double[] scale = new double[]{1.0, 1.0, 1.0};
    }

    private static final class Clip {
        final double length;
        final boolean loop;
        final Map<String, AsuraPose.Track[]> tracks = new HashMap<>();

        Clip(JsonObject json) {
            this.length = json.get("animation_length").getAsDouble();
            // A clip loops only when loop is a primitive whose string form is "true", so both true
            // and "true" count. Any other value plays the clip once and holds its end.
            this.loop = json.has("loop") && json.get("loop").isJsonPrimitive() && "true".equals(json.get("loop").getAsString());

            for(Entry<String, JsonElement> entry : json.getAsJsonObject("bones").entrySet()) {
                JsonObject channels = entry.getValue().getAsJsonObject();
                // A channel missing from the JSON becomes a constant track at its fallback: 0 for
                // position and rotation, 1 for scale.
                this.tracks.put(entry.getKey(), new AsuraPose.Track[]{new AsuraPose.Track(channels.get("position"), 0.0), new AsuraPose.Track(channels.get("rotation"), 0.0), new AsuraPose.Track(channels.get("scale"), 1.0)});
            }

        }

        void apply(Map<String, AsuraPose.Channels> local, double time) {
            double clock = Math.max(0.0, time);
            // Example with length 2 and time 5.5: a looping clip reads at 1.5, any other clip at
            // 2.
            clock = this.loop ? clock % this.length : Math.min(clock, this.length);

            for(Entry<String, AsuraPose.Track[]> entry : this.tracks.entrySet()) {
                AsuraPose.Channels channels = local.get(entry.getKey());
                if (channels == null) {
                    throw new IllegalStateException("Unknown Asura bone " + entry.getKey());
                }

                AsuraPose.Track[] tracks = entry.getValue();
                // All three channels are overwritten, so a clip that animates only a bone's
                // rotation also resets that bone's position and scale to rest.
                channels.position = tracks[0].at(clock);
                channels.rotation = tracks[1].at(clock);
                channels.scale = tracks[2].at(clock);
            }

        }
    }

    private static final class Frame {
        final double[] v;
        final String easing;

        Frame(JsonElement value, double fallback) {
            // A keyframe is either a bare number or array, or an object holding vector and an
            // optional easing that defaults to linear.
            JsonObject object = value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
            this.v = AsuraPose.vector(object == null ? value : object.get("vector"), fallback);
            this.easing = object != null && object.has("easing") ? object.get("easing").getAsString() : "linear";
            // Fails early on an unsupported easing name.
            AsuraPose.ease(this.easing, 0.0);
        }
    }

    public static final class Sample {
        public final Map<String, AsuraPose.Channels> channels;
        private final Map<String, double[]> matrices = new HashMap<>();
        private final Map<String, double[]> anchors = new HashMap<>();

        Sample(Map<String, AsuraPose.Channels> channels) {
            this.channels = Collections.unmodifiableMap(channels);
        }

        public double[] anchor(String hand) {
            // A copy is returned, so callers cannot change the stored point.
            return this.anchors.get(hand).clone();
        }
    }

    private static final class Track {
        final NavigableMap<Double, AsuraPose.Frame> frames = new TreeMap<>();

        Track(JsonElement value, double fallback) {
            // An object without a vector key is a timeline keyed by time, and anything else,
            // including null, becomes one constant frame at time 0.
            if (value != null && value.isJsonObject() && !value.getAsJsonObject().has("vector")) {
                for(Entry<String, JsonElement> frame : value.getAsJsonObject().entrySet()) {
                    this.frames.put(Double.parseDouble(frame.getKey()), new AsuraPose.Frame(frame.getValue(), fallback));
                }
            } else {
                this.frames.put(0.0, new AsuraPose.Frame(value, fallback));
            }

        }

        /**
         * Before the first key the first value holds, and after the last key the last value holds.
         * Between two keys the fraction is eased by the upper frame's easing: (0,0,0) at 0 and
         * (10,0,0) at 1 with easeOutQuad give x = 7.5 at time 0.5.
         */
        double[] at(double time) {
            Entry<Double, AsuraPose.Frame> lower = this.frames.floorEntry(time);
            Entry<Double, AsuraPose.Frame> upper = this.frames.higherEntry(time);
            if (lower == null) {
                return this.frames.firstEntry().getValue().v.clone();
            } else if (upper == null) {
                return lower.getValue().v.clone();
            } else {
                double delta = (time - lower.getKey()) / (upper.getKey() - lower.getKey());
                delta = AsuraPose.ease(upper.getValue().easing, delta);
                double[] a = lower.getValue().v;
                double[] b = upper.getValue().v;
                return new double[]{a[0] + (b[0] - a[0]) * delta, a[1] + (b[1] - a[1]) * delta, a[2] + (b[2] - a[2]) * delta};
            }
        }
    }
}
