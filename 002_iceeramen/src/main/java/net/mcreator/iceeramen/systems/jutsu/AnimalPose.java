/*
 * Loads a geometry JSON (first entry of its minecraft:geometry array) and an optional animation
 * JSON from classpath resources, and keeps one parsed instance per AnimalKind. Bones keep their
 * raw pivot and rotation, while cube corners are converted once at load. sample turns a clip and a
 * time, or caller-composed channels, into per-bone Channels wrapped in a Sample. Each Sample
 * lazily builds and caches row-major 4x4 bone matrices by walking parent chains. Results are then
 * reported with y flipped around 1.5 and z negated.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.math.AxisAlignedBB;

public final class AnimalPose {
	/**
	 * computeIfAbsent parses a kind's assets on first request only; if the constructor throws, no
	 * entry is stored and a later call tries again.
	 */
	private static final Map<AnimalKind, AnimalPose> INSTANCES = new ConcurrentHashMap<>();

	/**
	 * Per-bone offsets: position in model pixels (resolve divides by 16), rotation in degrees,
	 * scale as multipliers; the defaults leave a bone at rest.
	 */
	public static final class Channels {
		public double[] position = { 0D, 0D, 0D };
		public double[] rotation = { 0D, 0D, 0D };
		public double[] scale = { 1D, 1D, 1D };

		/**
		 * Cloning the arrays keeps later edits to the source from reaching the copy.
		 */
		public Channels copy() {
			Channels value = new Channels();
			value.position = position.clone();
			value.rotation = rotation.clone();
			value.scale = scale.clone();
			return value;
		}
	}

	public static AnimalPose of(AnimalKind kind) {
		return INSTANCES.computeIfAbsent(kind, AnimalPose::new);
	}

	public final String geometry;
	/**
	 * Insertion order follows the file, which fixes the order of sample channels and of bounds
	 * output.
	 */
	private final Map<String, Bone> bones = new LinkedHashMap<>();
	private final Map<String, Clip> clips = new HashMap<>();

	private AnimalPose(AnimalKind kind) {
		this("rinnegan_summon_" + kind.asset, "rinnegan_summon_" + kind.asset);
	}

	AnimalPose(String geometryAsset, String animationAsset) {
		JsonObject model = read("geo/" + geometryAsset + ".geo.json").getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
		geometry = model.getAsJsonObject("description").get("identifier").getAsString();
		for (JsonElement element : model.getAsJsonArray("bones")) {
			JsonObject b = element.getAsJsonObject();
			Bone bone = new Bone(b);
			bones.put(bone.name, bone);
		}
		if (animationAsset != null)
			for (Map.Entry<String, JsonElement> entry : read("animations/" + animationAsset + ".animation.json").getAsJsonObject("animations").entrySet())
				clips.put(entry.getKey().substring(entry.getKey().lastIndexOf('.') + 1), new Clip(entry.getValue().getAsJsonObject()));
	}

	private static JsonObject read(String path) {
		// Paths are resolved under /assets/iceeramen/; a missing resource raises
		// IllegalStateException instead of returning null.
		try (InputStream stream = AnimalPose.class.getResourceAsStream("/assets/iceeramen/" + path)) {
			if (stream == null)
				throw new IllegalStateException("Missing Animal Path asset " + path);
			return new JsonParser().parse(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read Animal Path asset", e);
		}
	}

	/**
	 * Every bone starts at default channels, and the clip overwrites only the bones it has tracks
	 * for; a null name yields the rest pose.
	 */
	public Sample sample(String name, double seconds) {
		Map<String, Channels> channels = new LinkedHashMap<>();
		for (String bone : bones.keySet())
			channels.put(bone, new Channels());
		if (name != null)
			clips.get(name).apply(channels, seconds);
		return new Sample(this, channels);
	}

	public String parent(String name) {
		Bone bone = bones.get(name);
		if (bone == null)
			throw new IllegalArgumentException("Unknown pose bone " + name);
		return bone.parent;
	}

	/**
	 * Bones absent from composed get defaults, present ones are copied so the caller's objects
	 * stay independent; any key that is not a geometry bone is rejected.
	 */
	public Sample sample(Map<String, Channels> composed) {
		Map<String, Channels> channels = new LinkedHashMap<>();
		for (String bone : bones.keySet()) {
			Channels value = composed.get(bone);
			channels.put(bone, value == null ? new Channels() : value.copy());
		}
		for (String bone : composed.keySet())
			if (!bones.containsKey(bone))
				throw new IllegalArgumentException("Unknown pose bone " + bone);
		return new Sample(this, channels);
	}

	/**
	 * Gives one box per cube in the idle clip at time zero, skipping bones whose names start with
	 * egg_ or tongue_; the geometry needs an "idle" clip.
	 */
	public List<AxisAlignedBB> idleCubeBounds() {
		Sample sample = sample("idle", 0D);
		List<AxisAlignedBB> result = new ArrayList<>();
		for (Bone bone : bones.values()) {
			if (bone.name.startsWith("egg_") || bone.name.startsWith("tongue_"))
				continue;
			double[] m = resolve(bone.name, sample);
			for (double[][] cube : bone.cubes) {
				double minX = Double.POSITIVE_INFINITY;
				double minY = Double.POSITIVE_INFINITY;
				double minZ = Double.POSITIVE_INFINITY;
				double maxX = Double.NEGATIVE_INFINITY;
				double maxY = Double.NEGATIVE_INFINITY;
				double maxZ = Double.NEGATIVE_INFINITY;
				for (double[] p : cube) {
					double x = m[0] * p[0] + m[1] * p[1] + m[2] * p[2] + m[3];
					double y = 1.5D - (m[4] * p[0] + m[5] * p[1] + m[6] * p[2] + m[7]);
					double z = -(m[8] * p[0] + m[9] * p[1] + m[10] * p[2] + m[11]);
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
					minZ = Math.min(minZ, z);
					maxX = Math.max(maxX, x);
					maxY = Math.max(maxY, y);
					maxZ = Math.max(maxZ, z);
				}
				// The box spans all eight transformed corners, so a rotated cube gets the
				// axis-aligned box that encloses it.
				result.add(new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ));
			}
		}
		return result;
	}

	// Builds the bone's world matrix from its parent chain and caches it in the sample.
	private double[] resolve(String name, Sample sample) {
		// The cache lets each bone be built once per sample, even when many children share it as a
		// parent.
		if (sample.matrices.containsKey(name))
			return sample.matrices.get(name);
		Bone b = bones.get(name);
		Channels c = sample.channels.get(name);
		double[] m = b.parent == null ? identity() : resolve(b.parent, sample);
		// Position y is negated because model y is stored as 24 minus y; e.g. position (0, 16, 0)
		// becomes translation (0, -1, 0).
		m = mul(m, translation(c.position[0] / 16D, -c.position[1] / 16D, c.position[2] / 16D));
		double x = b.pivot[0] / 16D;
		// A pivot y of 24 maps to 0 and a pivot y of 8 maps to 1.
		double y = (24D - b.pivot[1]) / 16D;
		double z = b.pivot[2] / 16D;
		m = mul(m, translation(x, y, z));
		// Multiplying z, then y, then x on the right means points are turned about x first, then
		// y, then z.
		for (int axis = 2; axis >= 0; axis--)
			m = mul(m, rotation(axis, b.rotation[axis] + c.rotation[axis]));
		m = mul(m, scale(c.scale));
		// The anchor is the bone's pivot after parent, position, rotation and scale, given in the
		// same flipped y and z as the other outputs.
		sample.anchors.put(name, new double[] { m[3], 1.5D - m[7], -m[11] });
		// Shifting back by the pivot makes rotation and scale act around it, giving parent *
		// T(position) * T(pivot) * R * S * T(-pivot).
		m = mul(m, translation(-x, -y, -z));
		sample.matrices.put(name, m);
		return m;
	}

	public static final class Sample {
		private final AnimalPose model;
		public final Map<String, Channels> channels;
		private final Map<String, double[]> matrices = new HashMap<>();
		private final Map<String, double[]> anchors = new HashMap<>();

		Sample(AnimalPose model, Map<String, Channels> channels) {
			this.model = model;
			// Only the map is read-only; editing a Channels object after its bone was resolved
			// leaves the cached matrix unchanged.
			this.channels = Collections.unmodifiableMap(channels);
		}

		/**
		 * Resolving first ensures the anchor exists, and the clone keeps callers from altering the
		 * cache.
		 */
		public double[] anchor(String name) {
			model.resolve(name, this);
			return anchors.get(name).clone();
		}

		public double[] matrix(String name) {
			return model.resolve(name, this).clone();
		}

		/**
		 * Input is in model pixels of the bone's space; e.g. (0, 24, 0) maps to local origin, so
		 * the result is the bone matrix's translation with y and z flipped.
		 */
		public double[] point(String bone, double x, double y, double z) {
			double[] m = model.resolve(bone, this);
			x /= 16D;
			y = (24D - y) / 16D;
			z /= 16D;
			return new double[] { m[0] * x + m[1] * y + m[2] * z + m[3], 1.5D - (m[4] * x + m[5] * y + m[6] * z + m[7]),
					-(m[8] * x + m[9] * y + m[10] * z + m[11]) };
		}

		/**
		 * Input y and z are negated before the bone's 3x3 part is applied, and output y and z are
		 * negated back, so a vector given in the output frame is turned and scaled by the bone;
		 * translation is left out.
		 */
		public double[] direction(String name, double x, double y, double z) {
			double[] m = model.resolve(name, this);
			return new double[] { m[0] * x - m[1] * y - m[2] * z, -m[4] * x + m[5] * y + m[6] * z, -m[8] * x + m[9] * y + m[10] * z };
		}

		/**
		 * Returns all corners flattened, eight per cube in cube order.
		 */
		public List<double[]> vertices(String name) {
			Bone bone = model.bones.get(name);
			double[] m = model.resolve(name, this);
			List<double[]> result = new ArrayList<>();
			for (double[][] cube : bone.cubes)
				for (double[] p : cube)
					result.add(new double[] { m[0] * p[0] + m[1] * p[1] + m[2] * p[2] + m[3], 1.5D - (m[4] * p[0] + m[5] * p[1] + m[6] * p[2] + m[7]),
							-(m[8] * p[0] + m[9] * p[1] + m[10] * p[2] + m[11]) });
			return result;
		}

		/**
		 * Unlike vertices, an unknown bone name yields an empty list here.
		 */
		public List<double[][]> cubeVertices(String name) {
			Bone bone = model.bones.get(name);
			List<double[][]> result = new ArrayList<>();
			if (bone == null)
				return result;
			double[] m = model.resolve(name, this);
			for (double[][] cube : bone.cubes) {
				double[][] corners = new double[8][];
				for (int i = 0; i < 8; i++) {
					double[] p = cube[i];
					corners[i] = new double[] { m[0] * p[0] + m[1] * p[1] + m[2] * p[2] + m[3],
							1.5D - (m[4] * p[0] + m[5] * p[1] + m[6] * p[2] + m[7]),
							-(m[8] * p[0] + m[9] * p[1] + m[10] * p[2] + m[11]) };
				}
				result.add(corners);
			}
			return result;
		}

		/**
		 * One box per bone covering all of its cubes; bones without cubes are left out.
		 */
		public Map<String, AxisAlignedBB> cubeBounds() {
			Map<String, AxisAlignedBB> result = new LinkedHashMap<>();
			for (Bone bone : model.bones.values()) {
				if (bone.cubes.isEmpty())
					continue;

				double[] matrix = model.resolve(bone.name, this);
				// Starting from null lets the first corner set the box; each later corner is
				// merged into it.
				AxisAlignedBB bounds = null;
				for (double[][] cube : bone.cubes) {
					for (double[] p : cube) {
						double x = matrix[0] * p[0] + matrix[1] * p[1] + matrix[2] * p[2] + matrix[3];
						double y = 1.5D - (matrix[4] * p[0] + matrix[5] * p[1] + matrix[6] * p[2] + matrix[7]);
						double z = -(matrix[8] * p[0] + matrix[9] * p[1] + matrix[10] * p[2] + matrix[11]);
						AxisAlignedBB point = new AxisAlignedBB(x, y, z, x, y, z);
						bounds = bounds == null ? point : bounds.func_111270_a(point);
					}
				}
				result.put(bone.name, bounds);
			}
			return result;
		}

		/**
		 * Counts bones resolved so far, including parents pulled in by resolving a child.
		 */
		int resolvedBoneCount() {
			return matrices.size();
		}
	}

	public Set<String> bones() {
		return Collections.unmodifiableSet(bones.keySet());
	}

	public Set<String> clips() {
		return Collections.unmodifiableSet(clips.keySet());
	}

	public double duration(String clip) {
		return clips.get(clip).length;
	}

	/**
	 * Cube corners are stored in converted units (divided by 16, y as 24 minus y) with the cube's
	 * own rotation already applied.
	 */
	private static final class Bone {
		final String name, parent;
		final double[] pivot, rotation;
		final List<double[][]> cubes = new ArrayList<>();

		Bone(JsonObject b) {
			name = b.get("name").getAsString();
			// A bone without parent starts from the identity matrix in resolve.
			parent = b.has("parent") ? b.get("parent").getAsString() : null;
			pivot = vector(b.get("pivot"), 0D);
			rotation = vector(b.get("rotation"), 0D);
			if (b.has("cubes"))
				for (JsonElement element : b.getAsJsonArray("cubes")) {
					JsonObject cube = element.getAsJsonObject();
					double[] origin = vector(cube.get("origin"), 0D);
					double[] size = vector(cube.get("size"), 0D);
					double[] pivot = vector(cube.get("pivot"), 0D);
					double[] angles = vector(cube.get("rotation"), 0D);
					// Inflate grows every side of the cube by this many pixels.
					double inflate = cube.has("inflate") ? cube.get("inflate").getAsDouble() : 0D;
					double px = pivot[0] / 16D;
					double py = (24D - pivot[1]) / 16D;
					double pz = pivot[2] / 16D;
					// The cube's own rotation is applied around its pivot, in the same z, y, x
					// order as bone rotation.
					double[] matrix = translation(px, py, pz);
					for (int axis = 2; axis >= 0; axis--)
						matrix = mul(matrix, rotation(axis, angles[axis]));
					matrix = mul(matrix, translation(-px, -py, -pz));
					double[][] vertices = new double[8][3];
					// Bits 1, 2 and 4 of the corner index pick the low or high side on x, y and z.
					for (int corner = 0; corner < 8; corner++) {
						// E.g. corner 5 (binary 101) takes high x, low y and high z. For y, origin
						// 0 and size 8 give 1.5 on the low side and 1.0 on the high side.
						double x = (origin[0] + (((corner & 1) == 0) ? -inflate : size[0] + inflate)) / 16D;
						double y = (24D - origin[1] - (((corner & 2) == 0) ? -inflate : size[1] + inflate)) / 16D;
						double z = (origin[2] + (((corner & 4) == 0) ? -inflate : size[2] + inflate)) / 16D;
						for (int row = 0; row < 3; row++)
							vertices[corner][row] = matrix[row * 4] * x + matrix[row * 4 + 1] * y + matrix[row * 4 + 2] * z + matrix[row * 4 + 3];
					}
					cubes.add(vertices);
				}
		}
	}

	private static final class Clip {
		final double length;
		final boolean loop;
		final Map<String, Track[]> tracks = new HashMap<>();

		Clip(JsonObject json) {
			length = json.get("animation_length").getAsDouble();
			// Looping needs a primitive whose string form is "true", so boolean true and the
			// string "true" both count.
			loop = json.has("loop") && json.get("loop").isJsonPrimitive() && "true".equals(json.get("loop").getAsString());
			for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("bones").entrySet()) {
				JsonObject b = e.getValue().getAsJsonObject();
				tracks.put(e.getKey(),
						new Track[] { new Track(b.get("position"), 0D), new Track(b.get("rotation"), 0D), new Track(b.get("scale"), 1D) });
			}
		}

		void apply(Map<String, Channels> result, double time) {
			time = Math.max(0D, time);
			// With length 2, time 5 becomes 1 when looping and 2 otherwise; negative times act as
			// 0.
			time = loop ? time % length : Math.min(time, length);
			for (Map.Entry<String, Track[]> entry : tracks.entrySet()) {
				Channels c = result.get(entry.getKey());
				if (c == null)
					throw new IllegalStateException("Unknown Animal Path bone " + entry.getKey());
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
			// A missing value, a bare number or array, or an object with "vector" becomes a single
			// keyframe at time 0; otherwise each key is a time in seconds.
			if (json == null || !json.isJsonObject() || json.getAsJsonObject().has("vector"))
				frames.put(0D, new Frame(json, fallback));
			else
				for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet())
					frames.put(Double.parseDouble(e.getKey()), new Frame(e.getValue(), fallback));
		}

		/**
		 * Before the first key the first frame's pre is used, at or after the last key its post.
		 * In between, it goes from lo.post to hi.pre. With keys 0 and 1 at time 0.25, linear gives
		 * t = 0.25, while easeInOutSine on the later frame gives about 0.146.
		 */
		double[] at(double time) {
			Map.Entry<Double, Frame> lo = frames.floorEntry(time);
			Map.Entry<Double, Frame> hi = frames.higherEntry(time);
			if (lo == null)
				return frames.firstEntry().getValue().pre.clone();
			if (hi == null)
				return lo.getValue().post.clone();
			double t = (time - lo.getKey()) / (hi.getKey() - lo.getKey());
			if ("easeInOutSine".equals(hi.getValue().easing))
				t = (1D - Math.cos(Math.PI * t)) / 2D;
			double[] a = lo.getValue().post;
			double[] b = hi.getValue().pre;
			return new double[] { a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t };
		}
	}

	private static final class Frame {
		final double[] pre, post;
		final String easing;

		Frame(JsonElement e, double fallback) {
			JsonObject o = e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
			// Pre comes from "pre" if present, else from "vector" in an object, else from the
			// value itself; post defaults to a copy of pre.
			pre = vector(o != null && o.has("pre") ? o.get("pre") : (o == null ? e : o.get("vector")), fallback);
			post = o != null && o.has("post") ? vector(o.get("post"), fallback) : pre.clone();
			easing = o != null && o.has("easing") ? o.get("easing").getAsString() : "linear";
			// Any easing other than these two fails when the clip is loaded.
			if (!"linear".equals(easing) && !"easeInOutSine".equals(easing))
				throw new IllegalStateException("Unsupported Animal Path easing " + easing);
		}
	}

	/**
	 * A number fills all three axes, an object is read through its "vector" member, and an array
	 * gives its first three entries.
	 */
	private static double[] vector(JsonElement e, double fallback) {
		if (e == null)
			return new double[] { fallback, fallback, fallback };
		if (e.isJsonObject())
			return vector(e.getAsJsonObject().get("vector"), fallback);
		if (e.isJsonPrimitive()) {
			double v = e.getAsDouble();
			return new double[] { v, v, v };
		}
		JsonArray a = e.getAsJsonArray();
		return new double[] { a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble() };
	}

	private static double[] identity() {
		// Row-major 4x4 with translation in indices 3, 7 and 11.
		return new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	}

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
	 * Axis 0, 1 and 2 mean x, y and z; a and b are the other two axes in cyclic order, so axis 2
	 * writes the x/y block.
	 */
	private static double[] rotation(int axis, double degrees) {
		double[] m = identity();
		double c = Math.cos(Math.toRadians(degrees)), s = Math.sin(Math.toRadians(degrees));
		int a = (axis + 1) % 3, b = (axis + 2) % 3;
		m[a * 4 + a] = c;
		m[a * 4 + b] = -s;
		m[b * 4 + a] = s;
		m[b * 4 + b] = c;
		return m;
	}

	/**
	 * Row-major product a times b, so with column vectors b acts on a point before a.
	 */
	private static double[] mul(double[] a, double[] b) {
		double[] c = new double[16];
		for (int r = 0; r < 4; r++)
			for (int col = 0; col < 4; col++)
				for (int k = 0; k < 4; k++)
					c[r * 4 + col] += a[r * 4 + k] * b[k * 4 + col];
		return c;
	}
}
