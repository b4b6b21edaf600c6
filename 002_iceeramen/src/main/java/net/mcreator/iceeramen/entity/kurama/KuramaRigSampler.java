/*
 * Loads the boss rig JSON, either through a Minecraft resource manager (one instance cached per
 * manager) or straight from the classpath, and validates it into an immutable list of nodes and a
 * map of animation clips. Nodes are stored so that every parent comes before its children, and
 * each clip keeps one optional track per node index. Sampling a clip at a time in seconds overlays
 * the track curves on each node's rest translation and rotation, then composes the local matrices
 * down the hierarchy into world matrices held by a Pose. Two poses from the same instance can be
 * blended channel by channel, and the root node's world position gives the clip's displacement
 * over time.
 */
package net.mcreator.iceeramen.entity.kurama;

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
 * Loads the Kurama rig/animation resource and evaluates animation channels as
 * pure data.
 */
public final class KuramaRigSampler {
	public static final ResourceLocation RESOURCE = new ResourceLocation("iceeramen",
			"animations/entity/kurama_boss_rig.json");
	/**
	 * Fallback KTime units per second, used only when the JSON has no ktime_per_second entry.
	 */
	public static final long DEFAULT_KTIME_PER_SECOND = 46_186_158_000L;

	/**
	 * Weak keys let an entry go once its resource manager is no longer referenced elsewhere, and
	 * the synchronized wrapper makes each single map call atomic.
	 */
	private static final Map<IResourceManager, KuramaRigSampler> RESOURCE_CACHE =
			Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Volatile so a fully built sampler published by getBundled is visible to threads that read it
	 * without taking the lock.
	 */
	private static volatile KuramaRigSampler bundled;

	/**
	 * Converts clip durations and keyframe times (in KTime) to seconds and back; fromJson
	 * guarantees it is positive.
	 */
	private final long ktimePerSecond;
	private final String rootName;
	/**
	 * Position in this list is the node index shared by nodeIndices values, Node.parent and
	 * Clip.tracks; parents always sit at lower indices.
	 */
	private final List<Node> nodes;
	private final Map<String, Integer> nodeIndices;
	/**
	 * LinkedHashMap keeps the file's clip order, which getClipNames exposes.
	 */
	private final Map<String, Clip> clips;

	private KuramaRigSampler(long ktimePerSecond, String rootName, List<Node> nodes, Map<String, Integer> nodeIndices,
			Map<String, Clip> clips) {
		this.ktimePerSecond = ktimePerSecond;
		this.rootName = rootName;
		this.nodes = nodes;
		this.nodeIndices = nodeIndices;
		this.clips = clips;
	}

	public static KuramaRigSampler get(IResourceManager resources) {
		if (resources == null)
			throw new IllegalArgumentException("Kurama rig requires a resource manager.");
		// A failed load throws before put, so failures are never cached and the next call retries.
		KuramaRigSampler cached = RESOURCE_CACHE.get(resources);
		if (cached != null)
			return cached;
		KuramaRigSampler loaded = load(resources);
		RESOURCE_CACHE.put(resources, loaded);
		return loaded;
	}

	/**
	 * Dropping the entry makes the next get for this manager parse the resource again; a null
	 * manager is ignored.
	 */
	public static void invalidate(IResourceManager resources) {
		if (resources != null)
			RESOURCE_CACHE.remove(resources);
	}

	/** Loads the rig bundled on the classpath, without going through a resource manager. */
	public static KuramaRigSampler getBundled() {
		// The volatile field is read once into a local, so the fast path costs a single volatile
		// read after the first load.
		KuramaRigSampler sampler = bundled;
		if (sampler != null)
			return sampler;
		synchronized (KuramaRigSampler.class) {
			// Checked again under the lock because another thread may have finished loading while
			// this one waited.
			sampler = bundled;
			if (sampler == null) {
				String bundledPath = "assets/iceeramen/animations/entity/kurama_boss_rig.json";
				// Path is relative to the classpath root, so it carries the assets prefix that
				// RESOURCE leaves out.
				InputStream stream = KuramaRigSampler.class.getClassLoader().getResourceAsStream(bundledPath);
				if (stream == null)
					throw new IllegalStateException(
							"Unable to find bundled Kurama rig resource " + bundledPath + ".");
				// Closing the reader also closes the stream; parse errors from fromJson are
				// runtime exceptions and pass through unwrapped, unlike in load.
				try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
					sampler = fromJson(reader);
				} catch (IOException ex) {
					throw new IllegalStateException(
							"Unable to read bundled Kurama rig resource " + bundledPath + ".", ex);
				}
				// Assigned only after fromJson has returned, so readers on the fast path never see
				// a half-built sampler.
				bundled = sampler;
			}
			return sampler;
		}
	}

	private static KuramaRigSampler load(IResourceManager resources) {
		try {
			// The returned resource and the reader over its stream are both closed by the
			// try-with-resources below, even when parsing fails.
			IResource resource = resources.func_199002_a(RESOURCE);
			try (IResource ignored = resource;
					Reader reader = new InputStreamReader(resource.func_199027_b(), StandardCharsets.UTF_8)) {
				return fromJson(reader);
			}
		} catch (IOException | RuntimeException ex) {
			// Parse and validation errors from fromJson are also caught here, so get callers see
			// one exception type with the cause attached.
			throw new IllegalStateException("Unable to load Kurama rig resource " + RESOURCE + ".", ex);
		}
	}

	public static KuramaRigSampler fromJson(Reader reader) {
		if (reader == null)
			throw new IllegalArgumentException("Kurama rig JSON reader cannot be null.");
		// Gson parse failures surface as runtime exceptions, not as IllegalArgumentException.
		JsonElement parsedRoot = new JsonParser().parse(reader);
		if (!parsedRoot.isJsonObject())
			throw new IllegalArgumentException("Kurama rig root must be a JSON object.");
		JsonObject root = parsedRoot.getAsJsonObject();
		// The format string must be present and non-blank, but its value is not checked any
		// further.
		requireString(root, "format", "Kurama rig");
		int version = requireInt(root, "version", "Kurama rig");
		if (version != 1)
			throw new IllegalArgumentException("Unsupported Kurama rig version " + version + ".");
		long ktimePerSecond = root.has("ktime_per_second")
				? root.get("ktime_per_second").getAsLong()
				: DEFAULT_KTIME_PER_SECOND;
		if (ktimePerSecond <= 0L)
			throw new IllegalArgumentException("Kurama rig KTime rate must be positive.");
		String rootName = requireString(root, "root", "Kurama rig");

		// Nodes are read in two passes: this one records names, rest channels and raw parent names
		// with a placeholder parent of -1, and the next resolves parents once every name is known.
		JsonArray rawNodes = requireArray(root, "nodes", "Kurama rig");
		List<Node> nodes = new ArrayList<>(rawNodes.size());
		Map<String, Integer> indices = new LinkedHashMap<>();
		List<String> parentNames = new ArrayList<>(rawNodes.size());
		for (JsonElement rawNode : rawNodes) {
			JsonObject node = requireObject(rawNode, "Kurama rig node");
			String name = requireString(node, "name", "Kurama rig node");
			// put returns the previous index when the name repeats, so duplicates are caught while
			// the index is recorded.
			if (indices.put(name, nodes.size()) != null)
				throw new IllegalArgumentException("Duplicate Kurama rig node " + name + ".");
			// A missing or JSON null parent becomes the empty string, which the second pass treats
			// as having no parent.
			String parent = node.has("parent") && !node.get("parent").isJsonNull() ? node.get("parent").getAsString() : "";
			double[] translation = requireVector(node, "translation", "Kurama node " + name);
			double[] rotation = requireVector(node, "rotation_degrees", "Kurama node " + name);
			// Defaults to XYZ; validateRotationOrder accepts only the six permutations of X, Y and
			// Z.
			String rotationOrder = node.has("rotation_order") ? node.get("rotation_order").getAsString() : "XYZ";
			validateRotationOrder(rotationOrder, name);
			nodes.add(new Node(name, -1, translation, rotation, rotationOrder));
			parentNames.add(parent);
		}
		if (!indices.containsKey(rootName))
			throw new IllegalArgumentException("Kurama rig root node " + rootName + " is missing.");

		// Requiring each parent to have a lower index rules out cycles and self-parenting, and it
		// lets sample and blend build world matrices in one forward pass.
		for (int index = 0; index < nodes.size(); index++) {
			String parentName = parentNames.get(index);
			int parent = -1;
			if (!parentName.isEmpty()) {
				Integer found = indices.get(parentName);
				if (found == null)
					throw new IllegalArgumentException("Kurama node " + nodes.get(index).name
							+ " has missing parent " + parentName + ".");
				if (found >= index)
					throw new IllegalArgumentException("Kurama node parents must precede children: "
							+ nodes.get(index).name + ".");
				parent = found;
			}
			// Node is immutable, so the resolved parent goes in through a replacement copy at the
			// same index.
			nodes.set(index, nodes.get(index).withParent(parent));
		}

		JsonArray rawClips = requireArray(root, "clips", "Kurama rig");
		Map<String, Clip> clips = new LinkedHashMap<>();
		for (JsonElement rawClip : rawClips) {
			JsonObject clipObject = requireObject(rawClip, "Kurama animation clip");
			String clipName = requireString(clipObject, "name", "Kurama animation clip");
			long duration = requireLong(clipObject, "duration_ktime", "Kurama clip " + clipName);
			if (duration <= 0L)
				throw new IllegalArgumentException("Kurama clip " + clipName + " must have positive duration.");
			// One slot per node index; nodes without a track stay null and keep their rest pose
			// when sampled.
			Track[] tracks = new Track[nodes.size()];
			JsonArray rawTracks = requireArray(clipObject, "tracks", "Kurama clip " + clipName);
			for (JsonElement rawTrack : rawTracks) {
				JsonObject trackObject = requireObject(rawTrack, "Kurama clip " + clipName + " track");
				String nodeName = requireString(trackObject, "node", "Kurama clip " + clipName + " track");
				Integer index = indices.get(nodeName);
				if (index == null)
					throw new IllegalArgumentException("Kurama clip " + clipName
							+ " tracks missing node " + nodeName + ".");
				if (tracks[index] != null)
					throw new IllegalArgumentException("Kurama clip " + clipName
							+ " duplicates track " + nodeName + ".");
				// A track may leave out either channel or any axis; parseAxes returns null curves
				// for those.
				tracks[index] = new Track(
						parseAxes(trackObject.get("translation"), clipName, nodeName, "translation"),
						parseAxes(trackObject.get("rotation"), clipName, nodeName, "rotation"));
			}
			// Duplicate clip names are detected only after the clip is built, through put's return
			// value.
			if (clips.put(clipName, new Clip(clipName, duration, tracks)) != null)
				throw new IllegalArgumentException("Duplicate Kurama animation clip " + clipName + ".");
		}
		// Wrapping in unmodifiable views keeps callers of the getters from changing the shared
		// structures; the maps are not copied.
		return new KuramaRigSampler(ktimePerSecond, rootName, Collections.unmodifiableList(nodes),
				Collections.unmodifiableMap(indices), Collections.unmodifiableMap(clips));
	}

	/**
	 * Time is clamped into the clip: negative input becomes 0, looping wraps by the duration, and
	 * otherwise it stops at the end. With a 2 s clip and 5 s requested, looping gives 1 s and
	 * non-looping gives 2 s.
	 */
	public Pose sample(String clipName, double seconds, boolean loop) {
		Clip clip = requireClip(clipName);
		if (!Double.isFinite(seconds))
			throw new IllegalArgumentException("Kurama animation time must be finite.");
		// A double cast avoids integer division; for example, 3000 KTime at 1000 per second is 3.0
		// s.
		double durationSeconds = clip.durationKTime / (double) ktimePerSecond;
		double clampedSeconds = Math.max(0.0D, seconds);
		if (loop && durationSeconds > 0.0D)
			clampedSeconds %= durationSeconds;
		else
			clampedSeconds = Math.min(clampedSeconds, durationSeconds);
		// Converted back to KTime because keyframe times are stored in KTime.
		double ktime = clampedSeconds * ktimePerSecond;
		LocalTransform[] localTransforms = new LocalTransform[nodes.size()];
		Matrix4[] worldTransforms = new Matrix4[nodes.size()];
		for (int index = 0; index < nodes.size(); index++) {
			Node node = nodes.get(index);
			Track track = clip.tracks[index];
			// Cloning keeps Track.sample from overwriting the node's shared rest arrays.
			double[] translation = node.translation.clone();
			double[] rotation = node.rotation.clone();
			if (track != null)
				track.sample(ktime, translation, rotation);
			localTransforms[index] = new LocalTransform(translation, rotation, node.rotationOrder);
			Matrix4 local = Matrix4.local(translation, rotation, node.rotationOrder);
			// Parents precede children, so worldTransforms[node.parent] is already filled in;
			// world is parentWorld times local.
			worldTransforms[index] = node.parent < 0 ? local : worldTransforms[node.parent].multiply(local);
		}
		return new Pose(this, clip.name, clampedSeconds, localTransforms, worldTransforms);
	}

	/**
	 * Converts game ticks at 20 per second; ageTicks 30 with partialTicks 0.5 gives 1.525 s.
	 */
	public Pose sampleAtTicks(String clipName, int ageTicks, float partialTicks, boolean loop) {
		return sample(clipName, ((double) ageTicks + partialTicks) / 20.0D, loop);
	}

	/**
	 * Identity comparison on rig makes sure both poses index the same node list.
	 */
	public Pose blend(Pose from, Pose to, double alpha) {
		if (from == null || to == null || from.rig != this || to.rig != this || !Double.isFinite(alpha))
			throw new IllegalArgumentException("Kurama pose blend requires two poses from this rig and a finite alpha.");
		// Alpha is clamped to [0, 1]: 0 reproduces from, 1 reproduces to, and 0.25 moves a quarter
		// of the way, e.g. rotations 0 and 80 degrees give 20.
		double clamped = Math.max(0.0D, Math.min(1.0D, alpha));
		LocalTransform[] localTransforms = new LocalTransform[nodes.size()];
		Matrix4[] worldTransforms = new Matrix4[nodes.size()];
		for (int index = 0; index < nodes.size(); index++) {
			Node node = nodes.get(index);
			LocalTransform fromLocal = from.local[index];
			LocalTransform toLocal = to.local[index];
			double[] translation = new double[3];
			double[] rotation = new double[3];
			// Translation and Euler degrees are interpolated per axis independently, and world
			// matrices are rebuilt from the blended locals in parent-first order.
			for (int axis = 0; axis < 3; axis++) {
				translation[axis] = fromLocal.translation[axis]
						+ (toLocal.translation[axis] - fromLocal.translation[axis]) * clamped;
				rotation[axis] = fromLocal.rotationDegrees[axis]
						+ (toLocal.rotationDegrees[axis] - fromLocal.rotationDegrees[axis]) * clamped;
			}
			localTransforms[index] = new LocalTransform(translation, rotation, node.rotationOrder);
			Matrix4 local = Matrix4.local(translation, rotation, node.rotationOrder);
			worldTransforms[index] = node.parent < 0 ? local : worldTransforms[node.parent].multiply(local);
		}
		// The blended pose reports the target pose's clip name and time.
		return new Pose(this, to.clipName, to.seconds, localTransforms, worldTransforms);
	}

	/**
	 * Both poses come from the same clip; the reference is always time zero without looping, while
	 * the current pose honours loop.
	 */
	public Vector3d getRootDisplacement(String clipName, double seconds, boolean loop) {
		Pose initial = sample(clipName, 0.0D, false);
		Pose current = sample(clipName, seconds, loop);
		// Combines the root node's world positions from the two poses with func_178788_d.
		return current.getWorldPosition(rootName).func_178788_d(initial.getWorldPosition(rootName));
	}

	public int getNodeCount() {
		return nodes.size();
	}

	public String getRootName() {
		return rootName;
	}

	/**
	 * A fresh copy in node index order, so later use of the list cannot reach the map.
	 */
	public List<String> getNodeNames() {
		return Collections.unmodifiableList(new ArrayList<>(nodeIndices.keySet()));
	}

	public List<String> getClipNames() {
		return Collections.unmodifiableList(new ArrayList<>(clips.keySet()));
	}

	public double getClipDurationSeconds(String clipName) {
		return requireClip(clipName).durationKTime / (double) ktimePerSecond;
	}

	private Clip requireClip(String clipName) {
		Clip clip = clips.get(clipName);
		if (clip == null)
			throw new IllegalArgumentException("Unknown Kurama animation clip " + clipName + ".");
		return clip;
	}

	private static Curve[] parseAxes(JsonElement rawElement, String clipName, String nodeName, String channel) {
		Curve[] axes = new Curve[3];
		// A missing or JSON null channel yields three null curves, which Track.sample skips so
		// rest values stay.
		if (rawElement == null || rawElement.isJsonNull())
			return axes;
		JsonObject raw = requireObject(rawElement, "Kurama " + clipName + "/" + nodeName + " " + channel);
		String[] names = {"x", "y", "z"};
		for (int index = 0; index < names.length; index++) {
			JsonElement rawCurve = raw.get(names[index]);
			if (rawCurve == null || rawCurve.isJsonNull())
				continue;
			JsonObject curve = requireObject(rawCurve,
					"Kurama " + clipName + "/" + nodeName + " " + channel + " " + names[index]);
			JsonArray rawTimes = requireArray(curve, "times", "Kurama animation curve");
			JsonArray rawValues = requireArray(curve, "values", "Kurama animation curve");
			// Each axis needs at least one keyframe and exactly one value per time; Curve.sample
			// depends on both.
			if (rawTimes.size() == 0 || rawTimes.size() != rawValues.size())
				throw new IllegalArgumentException("Kurama curve times/values must be non-empty and equal length.");
			long[] times = new long[rawTimes.size()];
			double[] values = new double[rawValues.size()];
			long previous = Long.MIN_VALUE;
			for (int keyframe = 0; keyframe < times.length; keyframe++) {
				times[keyframe] = rawTimes.get(keyframe).getAsLong();
				values[keyframe] = rawValues.get(keyframe).getAsDouble();
				// Equal consecutive times are allowed (non-decreasing), only a decrease is
				// rejected; starting at Long.MIN_VALUE lets any first time pass.
				if (times[keyframe] < previous || !Double.isFinite(values[keyframe]))
					throw new IllegalArgumentException("Kurama curves require monotonic times and finite values.");
				previous = times[keyframe];
			}
			axes[index] = new Curve(times, values);
		}
		return axes;
	}

	/**
	 * Null is rejected here as well, so callers can pass the result of JsonObject.get without
	 * their own check.
	 */
	private static JsonObject requireObject(JsonElement element, String context) {
		if (element == null || !element.isJsonObject())
			throw new IllegalArgumentException(context + " must be a JSON object.");
		return element.getAsJsonObject();
	}

	private static JsonArray requireArray(JsonObject object, String name, String context) {
		JsonElement element = object.get(name);
		if (element == null || !element.isJsonArray())
			throw new IllegalArgumentException(context + " is missing array " + name + ".");
		return element.getAsJsonArray();
	}

	private static String requireString(JsonObject object, String name, String context) {
		JsonElement element = object.get(name);
		if (element == null || !element.isJsonPrimitive())
			throw new IllegalArgumentException(context + " is missing string " + name + ".");
		// Any JSON primitive passes the check above, so a number or boolean is returned as its
		// text form; only blank text is rejected.
		String value = element.getAsString();
		if (value == null || value.trim().isEmpty())
			throw new IllegalArgumentException(context + " has empty string " + name + ".");
		return value;
	}

	private static int requireInt(JsonObject object, String name, String context) {
		JsonElement element = object.get(name);
		if (element == null || !element.isJsonPrimitive())
			throw new IllegalArgumentException(context + " is missing integer " + name + ".");
		return element.getAsInt();
	}

	private static long requireLong(JsonObject object, String name, String context) {
		JsonElement element = object.get(name);
		if (element == null || !element.isJsonPrimitive())
			throw new IllegalArgumentException(context + " is missing long " + name + ".");
		return element.getAsLong();
	}

	/**
	 * Exactly three finite components are required; NaN or infinity fails the isFinite check.
	 */
	private static double[] requireVector(JsonObject object, String name, String context) {
		JsonArray raw = requireArray(object, name, context);
		if (raw.size() != 3)
			throw new IllegalArgumentException(context + " vector " + name + " must have three components.");
		double[] values = new double[3];
		for (int index = 0; index < values.length; index++) {
			values[index] = raw.get(index).getAsDouble();
			if (!Double.isFinite(values[index]))
				throw new IllegalArgumentException(context + " vector " + name + " must be finite.");
		}
		return values;
	}

	/**
	 * Length 3 with each of X, Y and Z present means the order is a permutation such as ZXY;
	 * repeats like XXY fail.
	 */
	private static void validateRotationOrder(String order, String nodeName) {
		if (order == null || order.length() != 3
				|| order.indexOf('X') < 0 || order.indexOf('Y') < 0 || order.indexOf('Z') < 0)
			throw new IllegalArgumentException("Kurama node " + nodeName + " has unsupported rotation order "
					+ order + ".");
	}

	/**
	 * Rest pose of one bone: translation, Euler degrees and rotation order as read from the JSON.
	 */
	private static final class Node {
		private final String name;
		/**
		 * Index into the rig's node list, or -1 for a node with no parent.
		 */
		private final int parent;
		private final double[] translation;
		private final double[] rotation;
		private final String rotationOrder;

		private Node(String name, int parent, double[] translation, double[] rotation, String rotationOrder) {
			this.name = name;
			this.parent = parent;
			this.translation = translation;
			this.rotation = rotation;
			this.rotationOrder = rotationOrder;
		}

		private Node withParent(int resolvedParent) {
			return new Node(name, resolvedParent, translation, rotation, rotationOrder);
		}
	}

	/**
	 * Duration is in KTime; tracks is indexed by node index and may hold nulls.
	 */
	private static final class Clip {
		private final String name;
		private final long durationKTime;
		private final Track[] tracks;

		private Clip(String name, long durationKTime, Track[] tracks) {
			this.name = name;
			this.durationKTime = durationKTime;
			this.tracks = tracks;
		}
	}

	/**
	 * Per-axis curves for one node in one clip; any entry may be null.
	 */
	private static final class Track {
		private final Curve[] translation;
		private final Curve[] rotation;

		private Track(Curve[] translation, Curve[] rotation) {
			this.translation = translation;
			this.rotation = rotation;
		}

		/**
		 * Overwrites only the axes that have curves, so untracked axes keep whatever the caller
		 * put in the arrays.
		 */
		private void sample(double ktime, double[] outputTranslation, double[] outputRotation) {
			for (int axis = 0; axis < 3; axis++) {
				if (translation[axis] != null)
					outputTranslation[axis] = translation[axis].sample(ktime);
				if (rotation[axis] != null)
					outputRotation[axis] = rotation[axis].sample(ktime);
			}
		}
	}

	private static final class Curve {
		private final long[] times;
		private final double[] values;

		private Curve(long[] times, double[] values) {
			this.times = times;
			this.values = values;
		}

		/**
		 * Times before the first key or after the last hold the end values. The binary search then
		 * finds the first key whose time is greater than ktime, and the result interpolates
		 * linearly between it and the key before.
		 */
		private double sample(double ktime) {
			if (ktime <= times[0])
				return values[0];
			int last = times.length - 1;
			if (ktime >= times[last])
				return values[last];
			// High starts at the array length so low can settle on the first time strictly greater
			// than ktime; with duplicate times this lands after the whole run.
			int low = 0;
			int high = times.length;
			while (low < high) {
				int middle = (low + high) >>> 1;
				if (times[middle] <= ktime)
					low = middle + 1;
				else
					high = middle;
			}
			// ktime is strictly between the first and last times here, so right lies in 1..last
			// and left is at least 0.
			int right = low;
			int left = right - 1;
			long span = times[right] - times[left];
			if (span <= 0L)
				return values[right];
			// For times [0, 10], values [0, 4] and ktime 5, alpha is 0.5 and the result is 2.
			double alpha = (ktime - times[left]) / span;
			return values[left] + (values[right] - values[left]) * alpha;
		}
	}

	/** Local channels sampled for one node. */
	public static final class LocalTransform {
		/**
		 * Copies made in the constructor, so later changes to the arrays that sample or blend
		 * passed in do not show here.
		 */
		private final double[] translation;
		private final double[] rotationDegrees;
		private final String rotationOrder;

		private LocalTransform(double[] translation, double[] rotationDegrees, String rotationOrder) {
			this.translation = translation.clone();
			this.rotationDegrees = rotationDegrees.clone();
			this.rotationOrder = rotationOrder;
		}

		public Vector3d getTranslation() {
			return new Vector3d(translation[0], translation[1], translation[2]);
		}

		public Vector3d getRotationDegrees() {
			return new Vector3d(rotationDegrees[0], rotationDegrees[1], rotationDegrees[2]);
		}

		public String getRotationOrder() {
			return rotationOrder;
		}
	}

	/**
	 * Immutable snapshot of one sampled or blended frame, with local and world transforms indexed
	 * like the rig's nodes.
	 */
	public static final class Pose {
		private final KuramaRigSampler rig;
		private final String clipName;
		private final double seconds;
		private final LocalTransform[] local;
		private final Matrix4[] world;

		private Pose(KuramaRigSampler rig, String clipName, double seconds, LocalTransform[] local, Matrix4[] world) {
			this.rig = rig;
			this.clipName = clipName;
			this.seconds = seconds;
			this.local = local;
			this.world = world;
		}

		public String getClipName() {
			return clipName;
		}

		public double getSeconds() {
			return seconds;
		}

		public LocalTransform getLocalTransform(String nodeName) {
			return local[requireNode(nodeName)];
		}

		public Matrix4 getWorldMatrix(String nodeName) {
			return world[requireNode(nodeName)];
		}

		public Vector3d getWorldPosition(String nodeName) {
			return getWorldMatrix(nodeName).transformPosition(Vector3d.field_186680_a);
		}

		private int requireNode(String nodeName) {
			Integer index = rig.nodeIndices.get(nodeName);
			if (index == null)
				throw new IllegalArgumentException("Unknown Kurama rig node " + nodeName + ".");
			return index;
		}
	}

	/** Small immutable row-major 4x4 affine transform. */
	public static final class Matrix4 {
		/**
		 * Sixteen entries in row-major order; translation sits at indices 3, 7 and 11.
		 */
		private final double[] values;

		private Matrix4(double[] values) {
			this.values = values;
		}

		/**
		 * A new array every call, so no instance shares storage with another.
		 */
		public static Matrix4 identity() {
			return new Matrix4(new double[] {1, 0, 0, 0,
					0, 1, 0, 0,
					0, 0, 1, 0,
					0, 0, 0, 1});
		}

		/**
		 * Each next axis multiplies on the left, so for order XYZ the rotation is Rz·Ry·Rx and a
		 * point turns about X first; translation is applied after rotation.
		 */
		private static Matrix4 local(double[] translation, double[] rotationDegrees, String order) {
			Matrix4 rotation = identity();
			// Looping over the order string lets each axis look up its own angle through
			// axisIndex, whatever the order.
			for (int index = 0; index < order.length(); index++) {
				Matrix4 axis = rotation(order.charAt(index), rotationDegrees[axisIndex(order.charAt(index))]);
				rotation = axis.multiply(rotation);
			}
			// Only the six permutations that validateRotationOrder accepts reach this method, so
			// axisIndex sees X, Y or Z.
			return translation(translation[0], translation[1], translation[2]).multiply(rotation);
		}

		private static int axisIndex(char axis) {
			return axis == 'X' ? 0 : axis == 'Y' ? 1 : 2;
		}

		/**
		 * Row-major translation: x, y and z fill the last column.
		 */
		private static Matrix4 translation(double x, double y, double z) {
			return new Matrix4(new double[] {1, 0, 0, x,
					0, 1, 0, y,
					0, 0, 1, z,
					0, 0, 0, 1});
		}

		/**
		 * Right-handed rotation matrices, with degrees converted to radians first; any axis
		 * character other than X or Y gives a Z rotation.
		 */
		private static Matrix4 rotation(char axis, double degrees) {
			double radians = Math.toRadians(degrees);
			double cos = Math.cos(radians);
			double sin = Math.sin(radians);
			if (axis == 'X')
				return new Matrix4(new double[] {1, 0, 0, 0,
						0, cos, -sin, 0,
						0, sin, cos, 0,
						0, 0, 0, 1});
			if (axis == 'Y')
				return new Matrix4(new double[] {cos, 0, sin, 0,
						0, 1, 0, 0,
						-sin, 0, cos, 0,
						0, 0, 0, 1});
			return new Matrix4(new double[] {cos, -sin, 0, 0,
					sin, cos, 0, 0,
					0, 0, 1, 0,
					0, 0, 0, 1});
		}

		/**
		 * Computes this times other, so when the result transforms a point, other applies first;
		 * world matrices are built as parent.multiply(local).
		 */
		public Matrix4 multiply(Matrix4 other) {
			double[] result = new double[16];
			for (int row = 0; row < 4; row++) {
				for (int column = 0; column < 4; column++) {
					double sum = 0.0D;
					for (int inner = 0; inner < 4; inner++)
						sum += values[row * 4 + inner] * other.values[inner * 4 + column];
					result[row * 4 + column] = sum;
				}
			}
			return new Matrix4(result);
		}

		/**
		 * Treats the point as homogeneous with w = 1, so translation is added; the bottom row is
		 * not used.
		 */
		public Vector3d transformPosition(Vector3d point) {
			double x = values[0] * point.field_72450_a + values[1] * point.field_72448_b
					+ values[2] * point.field_72449_c + values[3];
			double y = values[4] * point.field_72450_a + values[5] * point.field_72448_b
					+ values[6] * point.field_72449_c + values[7];
			double z = values[8] * point.field_72450_a + values[9] * point.field_72448_b
					+ values[10] * point.field_72449_c + values[11];
			return new Vector3d(x, y, z);
		}

		/**
		 * Returns a copy so callers cannot change this matrix's storage.
		 */
		public double[] toArray() {
			return values.clone();
		}
	}
}
