/*
 * Loads a node-hierarchy animation description from JSON and validates it into an immutable
 * sampler: a list of nodes with rest transforms and resolved parent indices, plus named clips of
 * per-axis keyframe curves. Every loader ends in fromJson, which reads all nodes before resolving
 * parent names to indices, then computes once an order in which each parent comes before its
 * children. sample clamps or wraps a time, lays track values over each node's rest values, builds
 * local matrices, and multiplies them down that order into world and normal matrices inside a new
 * Pose. The shared state is the static cache keyed by resource manager and the lazily set bundled
 * instance; instance fields are final and only read after construction.
 */
package net.mcreator.iceeramen.client.render.kirin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Parses and samples Kirin rig_animation v2 data.
 * KTime defaults to 46,186,158,000 units per second; rotations are unwrapped
 * degrees and interpolate linearly, stepping across whole 360 degree turns.
 */
public final class KirinRigSampler {

    /**
     * Location that get and load read through the resource manager; getBundled reads the matching
     * path under assets on the classpath instead.
     */
    public static final ResourceLocation RESOURCE =
            new ResourceLocation("iceeramen", "animations/entity/kirin_dragon_rig.json");

    /**
     * Used when the JSON has no ktime_per_second. Clip durations and curve times are in these
     * units, and dividing by the rate turns them into seconds.
     */
    public static final long DEFAULT_KTIME_PER_SECOND = 46_186_158_000L;

    /**
     * Threshold below which a normal-matrix determinant or a transformed normal's length counts as
     * zero.
     */
    private static final double SINGULAR_EPSILON = 1.0e-10D;
    /**
     * Weak keys let a resource manager that is no longer referenced drop out of the cache along
     * with its sampler. The synchronized wrapper makes each single get, put and remove atomic.
     */
    private static final Map<IResourceManager, KirinRigSampler> RESOURCE_CACHE =
            Collections.synchronizedMap(new WeakHashMap<IResourceManager, KirinRigSampler>());
    /**
     * Volatile so the double-checked read in getBundled sees a fully built sampler.
     */
    private static volatile KirinRigSampler bundled;

    /**
     * Always positive; fromJson rejects zero or negative rates.
     */
    private final long ktimePerSecond;
    /**
     * Name of the declared root; fromJson checks that it matches a node.
     */
    private final String rootName;
    /**
     * A node's position here equals its position in the JSON node array and is the index used by
     * tracks, parents and every per-node array in sample.
     */
    private final List<Node> nodes;
    /**
     * Permutation of node indices in which each parent appears before its children.
     */
    private final int[] evaluationOrder;
    /**
     * Node name to index in JSON order; Pose.requireNode resolves names through this map.
     */
    private final Map<String, Integer> nodeIndices;
    /**
     * Insertion-ordered, so getClipNames reports clips in JSON order.
     */
    private final Map<String, Clip> clips;

    private KirinRigSampler(long ktimePerSecond, String rootName, List<Node> nodes,
                            int[] evaluationOrder, Map<String, Integer> nodeIndices,
                            Map<String, Clip> clips) {
        this.ktimePerSecond = ktimePerSecond;
        this.rootName = rootName;
        this.nodes = nodes;
        this.evaluationOrder = evaluationOrder;
        this.nodeIndices = nodeIndices;
        this.clips = clips;
    }

    /** Cached strict loader for the render-side resource; entries are keyed by resource manager. */
    public static KirinRigSampler get(IResourceManager resources) {
        if (resources == null) {
            throw new IllegalArgumentException("Kirin rig requires a resource manager.");
        }
        // Cache hit: the instance was parsed once for this manager and is reused.
        KirinRigSampler existing = RESOURCE_CACHE.get(resources);
        if (existing != null) {
            return existing;
        }

        // load throws on any failure before put, so a failed load is never cached and the next
        // call tries again.
        KirinRigSampler loaded = load(resources);
        RESOURCE_CACHE.put(resources, loaded);
        return loaded;
    }

    /**
     * Drops the cached instance so the next get for this manager parses the resource again. A null
     * manager is ignored.
     */
    public static void invalidate(IResourceManager resources) {
        if (resources != null) {
            RESOURCE_CACHE.remove(resources);
        }
    }

    /** Lazily loads the rig bundled on the classpath. */
    public static KirinRigSampler getBundled() {
        // Fast path: one volatile read, with no locking once the rig is loaded.
        KirinRigSampler existing = bundled;
        if (existing != null) {
            return existing;
        }
        synchronized (KirinRigSampler.class) {
            // Checked again under the lock, because another thread may have finished loading while
            // this one waited.
            existing = bundled;
            if (existing == null) {
                String path = "assets/iceeramen/animations/entity/kirin_dragon_rig.json";
                InputStream stream = KirinRigSampler.class.getClassLoader().getResourceAsStream(path);
                // getResourceAsStream returns null when the path is absent.
                if (stream == null) {
                    throw new IllegalStateException("Unable to find bundled Kirin rig resource " + path + ".");
                }
                // Closing the reader also closes the stream. Only IOException is wrapped here;
                // validation errors from fromJson propagate unchanged, and bundled stays null so a
                // later call tries again.
                try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    existing = fromJson(reader);
                } catch (IOException exception) {
                    throw new IllegalStateException("Unable to read bundled Kirin rig resource " + path + ".", exception);
                }
                // Published only after a complete parse, so no reader ever sees a partial rig.
                bundled = existing;
            }
        }
        return existing;
    }

    private static KirinRigSampler load(IResourceManager resources) {
        // Both the resource and the reader are closed by try-with-resources, the reader first.
        try (IResource resource = resources.func_199002_a(RESOURCE);
             Reader reader = new InputStreamReader(resource.func_199027_b(), StandardCharsets.UTF_8)) {
            return fromJson(reader);
        } catch (IOException | RuntimeException exception) {
            // Fail fast with resource context. Missing or malformed rig data must not create
            // a partial animated pose.
            throw new IllegalStateException("Unable to load Kirin rig resource " + RESOURCE + ".", exception);
        }
    }

    /** Loads any rig animation resource through the game manager. */
    public static KirinRigSampler loadResource(IResourceManager resources, ResourceLocation resourceLocation) {
        // Unlike get, nothing is cached, so every call reads and parses the resource again.
        if (resources == null || resourceLocation == null) {
            throw new IllegalArgumentException("Rigid animation resource and manager cannot be null.");
        }
        try (IResource resource = resources.func_199002_a(resourceLocation);
             Reader reader = new InputStreamReader(resource.func_199027_b(), StandardCharsets.UTF_8)) {
            return fromJson(reader);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException(
                    "Unable to load rigid animation resource " + resourceLocation + ".", exception);
        }
    }

    /** Loads a rig from a classpath resource. */
    public static KirinRigSampler loadBundledResource(String path) {
        // The path is resolved by the class loader from the classpath root, not through the game's
        // resource manager. Missing resources and read failures become IllegalStateException;
        // parse errors pass through unchanged.
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Bundled rigid animation path cannot be empty.");
        }
        InputStream stream = KirinRigSampler.class.getClassLoader().getResourceAsStream(path);
        if (stream == null) {
            throw new IllegalStateException("Unable to find bundled rigid animation resource " + path + ".");
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return fromJson(reader);
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Unable to read bundled rigid animation resource " + path + ".", exception);
        }
    }

    /**
     * Leaves the reader open for the caller to close. Validation runs in this order: header, time
     * rate, root, nodes, parent links, clips, hierarchy order. The first problem throws, usually
     * IllegalArgumentException, or a Gson runtime exception for malformed or wrongly typed values,
     * and no sampler is returned.
     */
    public static KirinRigSampler fromJson(Reader reader) {
        if (reader == null) {
            throw new IllegalArgumentException("Kirin rig JSON reader cannot be null.");
        }
        JsonElement parsed = new JsonParser().parse(reader);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("Kirin rig root must be an object.");
        }
        JsonObject root = parsed.getAsJsonObject();

        // Needs the exact format string and version 2.
        if (!"iceeramen:rig_animation".equals(requireString(root, "format", "Kirin rig"))
                || requireInt(root, "version", "Kirin rig") != 2) {
            throw new IllegalArgumentException("Unsupported Kirin rig format/version.");
        }
        // Both policy strings must match, because Curve implements only linear interpolation with
        // whole-turn stepping.
        if (!"linear_unwrapped".equals(requireString(root, "rotation_interpolation", "Kirin rig"))
                || !"step_when_equivalent".equals(
                requireString(root, "equivalent_rotation_turn_policy", "Kirin rig"))) {
            throw new IllegalArgumentException(
                    "Kirin rig requires unwrapped rotations with equivalent-turn stepping.");
        }

        // Optional. A value that is present but not numeric makes getAsLong throw.
        long ktimePerSecond = root.has("ktime_per_second")
                ? root.get("ktime_per_second").getAsLong()
                : DEFAULT_KTIME_PER_SECOND;
        if (ktimePerSecond <= 0L) {
            throw new IllegalArgumentException("Kirin rig KTime rate must be positive.");
        }

        String rootName;
        // A single "root" string wins; otherwise the first entry of "roots" is used and any later
        // entries are ignored.
        if (root.has("root")) {
            rootName = requireString(root, "root", "Kirin rig");
        } else {
            JsonArray roots = requireArray(root, "roots", "Kirin rig");
            if (roots.size() == 0 || !roots.get(0).isJsonPrimitive()) {
                throw new IllegalArgumentException("Kirin rig must declare at least one root.");
            }
            rootName = roots.get(0).getAsString();
        }

        JsonArray nodeArray = requireArray(root, "nodes", "Kirin rig");
        List<Node> nodes = new ArrayList<Node>(nodeArray.size());
        Map<String, Integer> indices = new LinkedHashMap<String, Integer>();
        // Parent names are kept apart and resolved in a second pass, because a node may name a
        // parent that appears later in the array.
        List<String> parentNames = new ArrayList<String>(nodeArray.size());
        for (JsonElement nodeElement : nodeArray) {
            JsonObject nodeObject = requireObject(nodeElement, "Kirin rig node");
            String name = requireString(nodeObject, "name", "Kirin rig node");
            // put returns the earlier index when a name repeats, which marks the duplicate.
            if (indices.put(name, Integer.valueOf(nodes.size())) != null) {
                throw new IllegalArgumentException("Duplicate Kirin rig node " + name + ".");
            }
            // A missing or null parent becomes the empty string, which means a top-level node. An
            // explicit empty string is treated the same way.
            String parent = nodeObject.has("parent") && !nodeObject.get("parent").isJsonNull()
                    ? nodeObject.get("parent").getAsString() : "";
            double[] translation = requireVector(nodeObject, "translation", "Kirin node " + name);
            double[] rotation = requireVector(nodeObject, "rotation_degrees", "Kirin node " + name);
            // Scale defaults to 1,1,1 and rotation order to XYZ, but translation and
            // rotation_degrees are required.
            double[] scale = nodeObject.has("scale")
                    ? requireVector(nodeObject, "scale", "Kirin node " + name)
                    : new double[]{1.0D, 1.0D, 1.0D};
            String order = nodeObject.has("rotation_order")
                    ? nodeObject.get("rotation_order").getAsString() : "XYZ";
            validateRotationOrder(order, name);
            // Parent is set to -1 for now and filled in by the loop below once all names are
            // known.
            nodes.add(new Node(name, -1, translation, rotation, scale, order));
            parentNames.add(parent);
        }
        // The root only has to name an existing node.
        if (!indices.containsKey(rootName)) {
            throw new IllegalArgumentException("Kirin rig root node " + rootName + " is missing.");
        }
        for (int i = 0; i < nodes.size(); ++i) {
            String parentName = parentNames.get(i);
            int parent = -1;
            if (!parentName.isEmpty()) {
                Integer parentIndex = indices.get(parentName);
                // Unknown parents and self-parents are rejected here; longer cycles such as A
                // under B under A are caught by buildEvaluationOrder.
                if (parentIndex == null || parentIndex.intValue() == i) {
                    throw new IllegalArgumentException("Kirin node has a missing or self parent: "
                            + nodes.get(i).name + ".");
                }
                parent = parentIndex.intValue();
            }
            // Node is immutable, so a copy carrying the resolved parent replaces it.
            nodes.set(i, nodes.get(i).withParent(parent));
        }

        JsonArray clipArray = requireArray(root, "clips", "Kirin rig");
        Map<String, Clip> clips = new LinkedHashMap<String, Clip>();
        for (JsonElement clipElement : clipArray) {
            JsonObject clipObject = requireObject(clipElement, "Kirin clip");
            String name = requireString(clipObject, "name", "Kirin clip");
            long duration = requireLong(clipObject, "duration_ktime", "Kirin clip " + name);
            if (duration <= 0L) {
                throw new IllegalArgumentException("Kirin clip " + name + " must have positive duration.");
            }
            // One slot per node index. Nodes without a track keep their rest values when sampled.
            Track[] tracks = new Track[nodes.size()];
            JsonArray trackArray = requireArray(clipObject, "tracks", "Kirin clip " + name);
            for (JsonElement trackElement : trackArray) {
                JsonObject trackObject = requireObject(trackElement, "Kirin clip track");
                String nodeName = requireString(trackObject, "node", "Kirin clip " + name + " track");
                Integer nodeIndex = indices.get(nodeName);
                // Rejects a track for an unknown node and a second track for the same node in one
                // clip.
                if (nodeIndex == null || tracks[nodeIndex.intValue()] != null) {
                    throw new IllegalArgumentException("Kirin clip " + name
                            + " has an invalid or duplicate track " + nodeName + ".");
                }
                // Each channel may be absent; parseAxes then returns three nulls and the rest
                // values stand.
                tracks[nodeIndex.intValue()] = new Track(
                        parseAxes(trackObject.get("translation"), name, nodeName, "translation"),
                        parseAxes(trackObject.get("rotation"), name, nodeName, "rotation"),
                        parseAxes(trackObject.get("scale"), name, nodeName, "scale"));
            }
            List<Event> events = parseEvents(clipObject, name, ktimePerSecond);
            Bounds bounds = null;
            // animation_envelope takes precedence. If that key is present but null, bounds stays
            // null and the bounds key is not consulted.
            JsonElement boundsElement = clipObject.has("animation_envelope")
                    ? clipObject.get("animation_envelope")
                    : clipObject.get("bounds");
            if (boundsElement != null && !boundsElement.isJsonNull()) {
                bounds = Bounds.parse(boundsElement, "Kirin clip " + name);
            }
            // Duplicate clip names are detected only after the clip is built, by the previous
            // value put returns.
            if (clips.put(name, new Clip(name, duration, tracks, events, bounds)) != null) {
                throw new IllegalArgumentException("Duplicate Kirin animation clip " + name + ".");
            }
        }

        // Throws on a parent cycle. Example: A with parent B and B with parent A makes visitNode
        // meet A again while it is still in progress.
        int[] order = buildEvaluationOrder(nodes);
        // Read-only views stop callers from changing nodes or maps through the accessors.
        return new KirinRigSampler(ktimePerSecond, rootName, Collections.unmodifiableList(nodes),
                order, Collections.unmodifiableMap(indices), Collections.unmodifiableMap(clips));
    }

    /**
     * Example with a 2 second clip: loop with seconds 5 gives 5 % 2 = 1; without loop it clamps to
     * 2; negative times become 0. Duration is always positive, so looping always takes the modulo
     * path, and a time of exactly 2 wraps to 0. An unknown clip or a NaN or infinite time throws.
     */
    public Pose sample(String clipName, double seconds, boolean loop) {
        Clip clip = requireClip(clipName);
        if (!Double.isFinite(seconds)) {
            throw new IllegalArgumentException("Kirin animation time must be finite.");
        }
        double durationSeconds = (double) clip.durationKTime / (double) ktimePerSecond;
        double clampedSeconds = Math.max(0.0D, seconds);
        if (loop && durationSeconds > 0.0D) {
            clampedSeconds %= durationSeconds;
        } else {
            clampedSeconds = Math.min(clampedSeconds, durationSeconds);
        }
        // Converts back to the file's time units, which Curve.sample compares against key times.
        double clampedKTime = clampedSeconds * (double) ktimePerSecond;

        LocalTransform[] local = new LocalTransform[nodes.size()];
        Matrix4[] localMatrices = new Matrix4[nodes.size()];
        Matrix4[] worldMatrices = new Matrix4[nodes.size()];
        NormalMatrix[] worldNormals = new NormalMatrix[nodes.size()];
        for (int i = 0; i < nodes.size(); ++i) {
            Node node = nodes.get(i);
            // Clones, so track output never overwrites the node's rest arrays, which every call to
            // sample shares.
            double[] translation = node.translation.clone();
            double[] rotation = node.rotation.clone();
            double[] scale = node.scale.clone();
            Track track = clip.tracks[i];
            if (track != null) {
                track.sample(clampedKTime, translation, rotation, scale);
            }
            // LocalTransform clones again, so the Pose does not share these scratch arrays.
            local[i] = new LocalTransform(translation, rotation, scale, node.rotationOrder);
            localMatrices[i] = Matrix4.local(translation, rotation, scale, node.rotationOrder);
        }
        // Walking in evaluation order means worldMatrices[node.parent] is already set when a child
        // needs it; in plain index order a child listed before its parent would read a null entry.
        for (int index : evaluationOrder) {
            Node node = nodes.get(index);
            worldMatrices[index] = node.parent < 0
                    ? localMatrices[index]
                    : worldMatrices[node.parent].multiply(localMatrices[index]);
            // A zero scale on any axis makes this normal matrix invalid, which Pose.isVisible
            // reports.
            worldNormals[index] = NormalMatrix.inverseTranspose(worldMatrices[index]);
        }
        // Every call allocates new arrays and a new Pose; nothing is cached between samples.
        return new Pose(this, clip.name, clampedSeconds, local, worldMatrices, worldNormals);
    }

    /** Converts game ticks plus a partial tick to seconds at 20 ticks per second. */
    public Pose sampleAtTicks(String clipName, int elapsedTicks, float partialTicks, boolean loop) {
        // Example: 30 ticks plus 0.5 partial gives 30.5 / 20 = 1.525 seconds.
        return sample(clipName, ((double) elapsedTicks + partialTicks) / 20.0D, loop);
    }

    public int getNodeCount() { return nodes.size(); }
    /**
     * Returns a read-only copy of the node names in JSON order.
     */
    public List<String> getNodeNames() { return Collections.unmodifiableList(new ArrayList<String>(nodeIndices.keySet())); }
    public List<String> getClipNames() { return Collections.unmodifiableList(new ArrayList<String>(clips.keySet())); }
    public double getClipDurationSeconds(String clipName) {
        // Example: a duration equal to twice the rate gives 2.0 seconds.
        return (double) requireClip(clipName).durationKTime / (double) ktimePerSecond;
    }

    /** Model-space clip-wide Axis-Aligned Bounding Box (AABB), or null when not authored. */
    public Bounds getClipBounds(String clipName) { return requireClip(clipName).bounds; }
    /**
     * Either an unmodifiable list or the shared empty list, in JSON order. Events are not sorted
     * or checked against the clip duration.
     */
    public List<Event> getClipEvents(String clipName) { return requireClip(clipName).events; }

    private Clip requireClip(String clipName) {
        // An unknown or null name finds no clip and throws IllegalArgumentException instead of
        // returning null.
        Clip clip = clips.get(clipName);
        if (clip == null) {
            throw new IllegalArgumentException("Unknown Kirin animation clip " + clipName + ".");
        }
        return clip;
    }

    private static List<Event> parseEvents(JsonObject clip, String clipName, long ktimePerSecond) {
        // A missing events key or a null value gives an empty list.
        if (!clip.has("events") || clip.get("events").isJsonNull()) {
            return Collections.emptyList();
        }
        List<Event> events = new ArrayList<Event>();
        for (JsonElement eventElement : requireArray(clip, "events", "Kirin clip " + clipName)) {
            JsonObject event = requireObject(eventElement, "Kirin clip event");
            // id wins over name when both are present.
            String id = event.has("id")
                    ? requireString(event, "id", "Kirin clip " + clipName + " event")
                    : requireString(event, "name", "Kirin clip " + clipName + " event");
            double tick;
            // tick wins over time_ktime when both are present.
            if (event.has("tick")) {
                tick = event.get("tick").getAsDouble();
            } else if (event.has("time_ktime")) {
                // Converts to game ticks at 20 per second. Example: a time_ktime equal to half the
                // rate gives 0.5 s, which is 10 ticks.
                tick = event.get("time_ktime").getAsDouble() * 20.0D / (double) ktimePerSecond;
            } else {
                throw new IllegalArgumentException("Kirin clip event " + id + " has no time.");
            }
            // Rejects NaN, infinite and negative times.
            if (!Double.isFinite(tick) || tick < 0.0D) {
                throw new IllegalArgumentException("Kirin clip event " + id + " has invalid time.");
            }
            events.add(new Event(id, tick));
        }
        return Collections.unmodifiableList(events);
    }

    /**
     * Always returns three slots, with null for each axis that has no curve.
     */
    private static Curve[] parseAxes(JsonElement element, String clipName, String nodeName, String channel) {
        Curve[] axes = new Curve[3];
        if (element == null || element.isJsonNull()) {
            return axes;
        }
        JsonObject object = requireObject(element, "Kirin " + clipName + "/" + nodeName + " " + channel);
        String[] names = {"x", "y", "z"};
        for (int axis = 0; axis < 3; ++axis) {
            JsonElement curveElement = object.get(names[axis]);
            if (curveElement == null || curveElement.isJsonNull()) {
                continue;
            }
            JsonObject curve = requireObject(curveElement, "Kirin animation curve");
            JsonArray timesArray = requireArray(curve, "times", "Kirin animation curve");
            JsonArray valuesArray = requireArray(curve, "values", "Kirin animation curve");
            // An empty curve is rejected so Curve.sample can always read times[0] and values[0].
            if (timesArray.size() == 0 || timesArray.size() != valuesArray.size()) {
                throw new IllegalArgumentException("Kirin curve times/values must be non-empty and equal length.");
            }
            long[] times = new long[timesArray.size()];
            double[] values = new double[valuesArray.size()];
            // Times must not decrease, but equal times are allowed. Example: [0, 10, 10, 20]
            // passes and [0, 10, 5] is rejected.
            long previous = Long.MIN_VALUE;
            for (int i = 0; i < times.length; ++i) {
                times[i] = timesArray.get(i).getAsLong();
                values[i] = valuesArray.get(i).getAsDouble();
                if (times[i] < previous || !Double.isFinite(values[i])) {
                    throw new IllegalArgumentException("Kirin curves require monotonic times and finite values.");
                }
                previous = times[i];
            }
            // Only the rotation channel steps over whole turns; translation and scale always
            // interpolate.
            axes[axis] = new Curve(times, values, "rotation".equals(channel));
        }
        return axes;
    }

    private static JsonObject requireObject(JsonElement element, String context) {
        // Null and non-object elements both fail with the caller's context in the message.
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException(context + " must be an object.");
        }
        return element.getAsJsonObject();
    }

    private static JsonArray requireArray(JsonObject object, String key, String context) {
        JsonElement element = object.get(key);
        // A missing key and a value of the wrong type give the same error.
        if (element == null || !element.isJsonArray()) {
            throw new IllegalArgumentException(context + " is missing array " + key + ".");
        }
        return element.getAsJsonArray();
    }

    private static String requireString(JsonObject object, String key, String context) {
        JsonElement element = object.get(key);
        // Rejects blank strings. A numeric primitive passes, because getAsString returns its text.
        if (element == null || !element.isJsonPrimitive() || element.getAsString().trim().isEmpty()) {
            throw new IllegalArgumentException(context + " is missing string " + key + ".");
        }
        return element.getAsString();
    }

    private static int requireInt(JsonObject object, String key, String context) {
        JsonElement element = object.get(key);
        // Only checks for a primitive. A non-numeric string makes getAsInt throw
        // NumberFormatException.
        if (element == null || !element.isJsonPrimitive()) {
            throw new IllegalArgumentException(context + " is missing integer " + key + ".");
        }
        return element.getAsInt();
    }

    private static long requireLong(JsonObject object, String key, String context) {
        JsonElement element = object.get(key);
        // Same check as requireInt; a fractional or non-numeric value fails inside getAsLong.
        if (element == null || !element.isJsonPrimitive()) {
            throw new IllegalArgumentException(context + " is missing long " + key + ".");
        }
        return element.getAsLong();
    }

    private static double[] requireVector(JsonObject object, String key, String context) {
        JsonArray array = requireArray(object, key, context);
        // Needs exactly three finite numbers.
        if (array.size() != 3) {
            throw new IllegalArgumentException(context + " vector " + key + " must have three components.");
        }
        double[] values = new double[3];
        for (int i = 0; i < 3; ++i) {
            values[i] = array.get(i).getAsDouble();
            if (!Double.isFinite(values[i])) {
                throw new IllegalArgumentException(context + " vector " + key + " must be finite.");
            }
        }
        return values;
    }

    /** A permutation is sufficient for Euler matrices and rejects unpaired axes like XXX. */
    private static void validateRotationOrder(String order, String nodeName) {
        // Case-sensitive and exactly three characters. Example: ZYX passes, while XYX fails
        // because Z is missing and xyz fails on case.
        if (order == null
                || order.length() != 3
                || order.indexOf('X') < 0 || order.indexOf('Y') < 0 || order.indexOf('Z') < 0) {
            throw new IllegalArgumentException("Kirin node " + nodeName + " has unsupported rotation order "
                    + order + ".");
        }
    }

    private static int[] buildEvaluationOrder(List<Node> nodes) {
        // state values: 0 not yet visited, 1 on the current recursion path, 2 already placed in
        // order.
        int[] state = new int[nodes.size()];
        int[] order = new int[nodes.size()];
        // Single-element array used as a counter that the recursion can update.
        int[] cursor = new int[]{0};
        // Every node is visited, so nodes outside the root's subtree are ordered too.
        for (int i = 0; i < nodes.size(); ++i) {
            visitNode(i, nodes, state, order, cursor);
        }
        return order;
    }

    /**
     * Depth-first walk toward the root that places parents first. Example: nodes [child with
     * parent 1, top-level node] give order [1, 0]. Recursion depth equals the length of the
     * longest parent chain.
     */
    private static void visitNode(int index, List<Node> nodes, int[] state, int[] order, int[] cursor) {
        if (state[index] == 2) {
            return;
        }
        // Meeting a node still on the path means the parent chain loops back on itself.
        if (state[index] == 1) {
            throw new IllegalArgumentException("Kirin rig hierarchy contains a cycle at "
                    + nodes.get(index).name + ".");
        }
        state[index] = 1;
        int parent = nodes.get(index).parent;
        if (parent >= 0) {
            visitNode(parent, nodes, state, order, cursor);
        }
        // Marked done before being placed, so a later visit returns at once and no index is
        // written twice.
        state[index] = 2;
        order[cursor[0]++] = index;
    }

    /**
     * Rest pose of one node. The arrays are shared with the copy made by withParent and are only
     * ever read, because sample clones them before writing.
     */
    private static final class Node {
        private final String name;
        private final int parent;
        private final double[] translation;
        private final double[] rotation;
        private final double[] scale;
        private final String rotationOrder;

        private Node(String name, int parent, double[] translation, double[] rotation,
                     double[] scale, String rotationOrder) {
            this.name = name;
            this.parent = parent;
            this.translation = translation;
            this.rotation = rotation;
            this.scale = scale;
            this.rotationOrder = rotationOrder;
        }

        private Node withParent(int parentIndex) {
            return new Node(name, parentIndex, translation, rotation, scale, rotationOrder);
        }
    }

    /**
     * tracks has one slot per node and is null where the clip leaves a node unanimated.
     */
    private static final class Clip {
        private final String name;
        private final long durationKTime;
        private final Track[] tracks;
        private final List<Event> events;
        private final Bounds bounds;

        private Clip(String name, long durationKTime, Track[] tracks, List<Event> events,
                     Bounds bounds) {
            this.name = name;
            this.durationKTime = durationKTime;
            this.tracks = tracks;
            this.events = events;
            this.bounds = bounds;
        }
    }

    private static final class Track {
        private final Curve[] translation;
        private final Curve[] rotation;
        private final Curve[] scale;

        private Track(Curve[] translation, Curve[] rotation, Curve[] scale) {
            this.translation = translation;
            this.rotation = rotation;
            this.scale = scale;
        }

        /**
         * Writes only axes that have a curve, so every other component keeps the rest value the
         * caller put in the array.
         */
        private void sample(double ktime, double[] translationValue, double[] rotationValue,
                            double[] scaleValue) {
            for (int axis = 0; axis < 3; ++axis) {
                if (translation[axis] != null) {
                    translationValue[axis] = translation[axis].sample(ktime);
                }
                if (rotation[axis] != null) {
                    rotationValue[axis] = rotation[axis].sample(ktime);
                }
                if (scale[axis] != null) {
                    scaleValue[axis] = scale[axis].sample(ktime);
                }
            }
        }
    }

    /**
     * Times are in file units and never decrease; values line up with them one to one.
     */
    private static final class Curve {
        private final long[] times;
        private final double[] values;
        private final boolean stepEquivalentTurns;

        private Curve(long[] times, double[] values, boolean stepEquivalentTurns) {
            this.times = times;
            this.values = values;
            this.stepEquivalentTurns = stepEquivalentTurns;
        }

        /**
         * Example with times [0, 100, 200] and values [0, 10, 40] at ktime 150: the search gives
         * after 2 and before 1, alpha 0.5, result 10 + 30 * 0.5 = 25.
         */
        private double sample(double ktime) {
            // Times before the first key hold its value; this also covers curves with a single
            // key.
            if (ktime <= (double) times[0]) {
                return values[0];
            }
            int last = times.length - 1;
            if (ktime >= (double) times[last]) {
                return values[last];
            }
            int upper = 0;
            int lower = times.length;
            // Upper-bound search: ends at the first index whose time is greater than ktime, so
            // before is the last key at or before it, even when key times repeat.
            while (upper < lower) {
                int middle = (upper + lower) >>> 1;
                if ((double) times[middle] <= ktime) {
                    upper = middle + 1;
                } else {
                    lower = middle;
                }
            }
            int after = upper;
            int before = after - 1;
            long span = times[after] - times[before];
            if (span <= 0L) {
                return values[after];
            }
            double delta = values[after] - values[before];
            // A segment that spans a whole number of full turns holds the earlier value for its
            // whole length instead of spinning. Example: 0 to 360 or 0 to 720 holds 0, while 0 to
            // 370 interpolates.
            if (stepEquivalentTurns
                    && Math.abs(delta) >= 359.999999D
                    && Math.abs(delta / 360.0D - Math.rint(delta / 360.0D)) <= 1.0e-7D) {
                return values[before];
            }
            double alpha = (ktime - (double) times[before]) / (double) span;
            return values[before] + delta * alpha;
        }
    }

    /**
     * tick counts game ticks at 20 per second, whether authored as tick or converted from
     * time_ktime.
     */
    public static final class Event {
        private final String name;
        private final double tick;

        private Event(String name, double tick) {
            this.name = name;
            this.tick = tick;
        }

        public String getName() { return name; }
        public double getTick() { return tick; }
    }

    public static final class Bounds {
        private final Vector3d min;
        private final Vector3d max;

        private Bounds(Vector3d min, Vector3d max) {
            this.min = min;
            this.max = max;
        }

        private static Bounds parse(JsonElement element, String context) {
            JsonObject object = requireObject(element, context + " bounds");
            double[] min = requireVector(object, "min", context + " bounds");
            double[] max = requireVector(object, "max", context + " bounds");
            // Each min component must be at most its max; equal values, meaning a flat box, are
            // allowed.
            if (min[0] > max[0] || min[1] > max[1] || min[2] > max[2]) {
                throw new IllegalArgumentException(context + " bounds min exceeds max.");
            }
            return new Bounds(new Vector3d(min[0], min[1], min[2]), new Vector3d(max[0], max[1], max[2]));
        }

        public Vector3d getMin() { return min; }
        public Vector3d getMax() { return max; }
    }

    /** Authored local TRS after linear-unwrapped curves have been sampled. */
    public static final class LocalTransform {
        /**
         * Cloned on construction. The getters return a new Vector3d each call, so the arrays never
         * leave the object.
         */
        private final double[] translation;
        private final double[] rotation;
        private final double[] scale;
        private final String rotationOrder;

        private LocalTransform(double[] translation, double[] rotation, double[] scale, String rotationOrder) {
            this.translation = translation.clone();
            this.rotation = rotation.clone();
            this.scale = scale.clone();
            this.rotationOrder = rotationOrder;
        }

        public Vector3d getTranslation() { return new Vector3d(translation[0], translation[1], translation[2]); }
        public Vector3d getRotationDegrees() { return new Vector3d(rotation[0], rotation[1], rotation[2]); }
        public Vector3d getScale() { return new Vector3d(scale[0], scale[1], scale[2]); }
        public String getRotationOrder() { return rotationOrder; }
    }

    public static final class Pose {
        /**
         * Kept so node names can be resolved through the rig's nodeIndices.
         */
        private final KirinRigSampler rig;
        private final String clipName;
        private final double seconds;
        private final LocalTransform[] local;
        private final Matrix4[] world;
        private final NormalMatrix[] normal;

        private Pose(KirinRigSampler rig, String clipName, double seconds, LocalTransform[] local,
                     Matrix4[] world, NormalMatrix[] normal) {
            this.rig = rig;
            this.clipName = clipName;
            this.seconds = seconds;
            this.local = local;
            this.world = world;
            this.normal = normal;
        }

        public String getClipName() { return clipName; }
        public double getSeconds() { return seconds; }

        public LocalTransform getLocalTransform(String node) {
            // The returned LocalTransform is shared between calls but has no setters.
            int index = requireNode(node);
            return local[index];
        }

        /** Column-vector world matrix: world = parentWorld * local(T * R * S), rotations applied in the node's order. */
        public Matrix4 getWorldMatrix(String node) {
            // Matrix4 exposes its values only through toArray, which copies, so the shared
            // instance cannot be changed.
            return world[requireNode(node)];
        }

        public NormalMatrix getWorldNormalMatrix(String node) {
            return normal[requireNode(node)];
        }

        /** False when the node's world matrix is singular. */
        public boolean isVisible(String node) {
            return normal[requireNode(node)].isValid();
        }

        public Vector3d getWorldPosition(String node) {
            // Applies the full world matrix, translation column included, to the given Vector3d
            // constant.
            return getWorldMatrix(node).transformPosition(Vector3d.field_186680_a);
        }

        private int requireNode(String node) {
            // Unknown and null names throw instead of returning null.
            Integer index = rig.nodeIndices.get(node);
            if (index == null) {
                throw new IllegalArgumentException("Unknown Kirin rig node " + node + ".");
            }
            return index.intValue();
        }
    }

    /** Minimal row-major 4x4 matrix. */
    public static final class Matrix4 {
        /**
         * Element (row, column) is stored at row * 4 + column; translation sits at indices 3, 7
         * and 11.
         */
        private final double[] values;

        private Matrix4(double[] values) {
            this.values = values;
        }

        /**
         * Each axis rotation in turn is multiplied on the left, so order XYZ builds Rz * Ry * Rx,
         * which rotates a column vector about X first. Then T * R * S applies scale first,
         * rotation next and translation last.
         */
        private static Matrix4 local(double[] translation, double[] rotation, double[] scale, String order) {
            Matrix4 rotations = Matrix4.identity();
            for (int i = 0; i < order.length(); ++i) {
                char axis = order.charAt(i);
                double value = rotation[axis == 'X' ? 0 : axis == 'Y' ? 1 : 2];
                rotations = rotation(axis, value).multiply(rotations);
            }
            return translation(translation[0], translation[1], translation[2])
                    .multiply(rotations)
                    .multiply(scale(scale[0], scale[1], scale[2]));
        }

        public static Matrix4 identity() {
            return new Matrix4(new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
        }

        private static Matrix4 translation(double x, double y, double z) {
            return new Matrix4(new double[]{1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1});
        }

        private static Matrix4 scale(double x, double y, double z) {
            return new Matrix4(new double[]{x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1});
        }

        /**
         * Degrees are converted to radians. Any character other than X or Y falls through to Z,
         * and validated orders contain only those three letters.
         */
        private static Matrix4 rotation(char axis, double degrees) {
            double radians = Math.toRadians(degrees);
            double c = Math.cos(radians);
            double s = Math.sin(radians);
            if (axis == 'X') {
                return new Matrix4(new double[]{1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1});
            }
            if (axis == 'Y') {
                return new Matrix4(new double[]{c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0, 0, 0, 0, 1});
            }
            return new Matrix4(new double[]{c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
        }

        /**
         * Returns this * other as a new matrix; neither input changes.
         */
        public Matrix4 multiply(Matrix4 other) {
            double[] result = new double[16];
            for (int row = 0; row < 4; ++row) {
                for (int column = 0; column < 4; ++column) {
                    double sum = 0.0D;
                    for (int inner = 0; inner < 4; ++inner) {
                        sum += values[row * 4 + inner] * other.values[inner * 4 + column];
                    }
                    result[row * 4 + column] = sum;
                }
            }
            return new Matrix4(result);
        }

        /**
         * Treats the input as a point with w = 1 and ignores the bottom row, so no perspective
         * divide takes place.
         */
        public Vector3d transformPosition(Vector3d position) {
            return new Vector3d(
                    values[0] * position.field_72450_a + values[1] * position.field_72448_b + values[2] * position.field_72449_c + values[3],
                    values[4] * position.field_72450_a + values[5] * position.field_72448_b + values[6] * position.field_72449_c + values[7],
                    values[8] * position.field_72450_a + values[9] * position.field_72448_b + values[10] * position.field_72449_c + values[11]);
        }

        /**
         * Returns a row-major copy, so callers cannot change the matrix.
         */
        public double[] toArray() {
            return values.clone();
        }
    }

    /** Inverse-transpose of the upper-left 3x3; singular matrices are marked invalid. */
    public static final class NormalMatrix {
        private final double[] values;
        /**
         * False when the determinant is non-finite or too close to zero; the values are then all
         * zero.
         */
        private final boolean valid;

        private NormalMatrix(double[] values, boolean valid) {
            this.values = values;
            this.valid = valid;
        }

        /**
         * Expands the 3x3 determinant along the first row. Each entry is a cofactor divided by
         * that determinant, which equals the transpose of the inverse. Example: a uniform scale of
         * 2 with no rotation gives determinant 8 and diagonal entries 4 / 8 = 0.5.
         */
        private static NormalMatrix inverseTranspose(Matrix4 matrix) {
            double[] m = matrix.values;
            double determinant = m[0] * (m[5] * m[10] - m[6] * m[9])
                    - m[1] * (m[4] * m[10] - m[6] * m[8])
                    + m[2] * (m[4] * m[9] - m[5] * m[8]);
            if (!Double.isFinite(determinant) || Math.abs(determinant) <= SINGULAR_EPSILON) {
                return new NormalMatrix(new double[9], false);
            }
            double inverseDet = 1.0D / determinant;
            return new NormalMatrix(new double[]{
                    (m[5] * m[10] - m[6] * m[9]) * inverseDet,
                    (m[6] * m[8] - m[4] * m[10]) * inverseDet,
                    (m[4] * m[9] - m[5] * m[8]) * inverseDet,
                    (m[2] * m[9] - m[1] * m[10]) * inverseDet,
                    (m[0] * m[10] - m[2] * m[8]) * inverseDet,
                    (m[1] * m[8] - m[0] * m[9]) * inverseDet,
                    (m[1] * m[6] - m[2] * m[5]) * inverseDet,
                    (m[2] * m[4] - m[0] * m[6]) * inverseDet,
                    (m[0] * m[5] - m[1] * m[4]) * inverseDet
            }, true);
        }

        public boolean isValid() { return valid; }

        /**
         * An invalid matrix, or a result too short to normalise, returns the same fixed Vector3d
         * constant. Otherwise the result is scaled to unit length.
         */
        public Vector3d transform(Vector3d normal) {
            if (!valid) {
                return Vector3d.field_186680_a;
            }
            double x = values[0] * normal.field_72450_a + values[1] * normal.field_72448_b + values[2] * normal.field_72449_c;
            double y = values[3] * normal.field_72450_a + values[4] * normal.field_72448_b + values[5] * normal.field_72449_c;
            double z = values[6] * normal.field_72450_a + values[7] * normal.field_72448_b + values[8] * normal.field_72449_c;
            double length = Math.sqrt(x * x + y * y + z * z);
            if (length <= SINGULAR_EPSILON) {
                return Vector3d.field_186680_a;
            }
            return new Vector3d(x / length, y / length, z / length);
        }
    }
}
