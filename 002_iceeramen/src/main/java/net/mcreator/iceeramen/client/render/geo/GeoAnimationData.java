/*
 * Parses a JSON animation document into immutable clips keyed by name, and later writes sampled
 * values from one clip into a pose. parse checks the format version and then builds each clip.
 * Bone names are resolved to indices through the model, and each bone's position, rotation and
 * scale entries become either constant or MoLang vectors or time-sorted keyframe lists. sample
 * looks up a clip, wraps or clamps the time by its loop mode and duration, and has each animated
 * bone fold three floats per channel into the pose arrays at offset boneIndex * 3. Malformed or
 * unsupported input is rejected with GeoAssetException while parsing.
 */
package net.mcreator.iceeramen.client.render.geo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

final class GeoAnimationData {

	/**
	 * Compared as an exact string, so any other format_version value is rejected, including a
	 * newer one.
	 */
	private static final String FORMAT_VERSION = "1.8.0";

	private final ResourceLocation source;
	/**
	 * Insertion-ordered, and wrapped unmodifiable by parse; keys are the animation names exactly
	 * as written in the JSON.
	 */
	private final Map<String, AnimationClip> clips;

	private GeoAnimationData(ResourceLocation source, Map<String, AnimationClip> clips) {
		this.source = source;
		this.clips = clips;
	}

	/**
	 * The model turns bone names into indices, and those indices become offsets into pose arrays,
	 * so later Pose objects passed to sample must come from this same model.
	 */
	static GeoAnimationData parse(Reader reader, ResourceLocation source, GeoModelData model) {
		String context = "Geo animation " + source;
		JsonElement document;
		try {
			// Parse failures from Gson surface as runtime exceptions; they are wrapped so that
			// callers only ever need to handle GeoAssetException.
			document = new JsonParser().parse(reader);
		} catch (RuntimeException exception) {
			throw new GeoAssetException(context + " is not valid JSON.", exception);
		}
		JsonObject root = requireObject(document, context + " root");
		String formatVersion = requireString(root, "format_version", context);
		if (!FORMAT_VERSION.equals(formatVersion)) {
			throw new GeoAssetException(context + " uses unsupported format " + formatVersion + "; expected " + FORMAT_VERSION + ".");
		}
		JsonObject animations = requireObject(root.get("animations"), context + " animations");
		Map<String, AnimationClip> result = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
			String name = entry.getKey();
			// A name made only of whitespace counts as blank and is rejected.
			if (name.trim().isEmpty()) {
				throw new GeoAssetException(context + " contains a blank animation name.");
			}
			if (result.containsKey(name)) {
				throw new GeoAssetException(context + " contains duplicate animation " + name + ".");
			}
			result.put(name, AnimationClip.parse(name, requireObject(entry.getValue(), context + " clip " + name), model, context + " clip " + name));
		}
		// An empty animations object is an error, so a parsed instance always has at least one
		// clip.
		if (result.isEmpty()) {
			throw new GeoAssetException(context + " contains no animations.");
		}
		return new GeoAnimationData(source, Collections.unmodifiableMap(result));
	}

	/**
	 * Throws for an unknown clip name, so callers that may ask for an absent clip should check
	 * hasClip first. Values are folded into the pose rather than replacing what it already holds.
	 */
	void sample(String clipName, double timeSeconds, GeoModelData.Pose pose) {
		AnimationClip clip = clips.get(clipName);
		if (clip == null) {
			throw new GeoAssetException("Geo animation " + source + " does not contain clip " + clipName + ".");
		}
		clip.sample(timeSeconds, pose);
	}

	int animatedBoneCount(String clipName) {
		AnimationClip clip = clips.get(clipName);
		// Returns -1 for an unknown clip instead of throwing, unlike sample.
		return clip == null ? -1 : clip.bones.size();
	}

	boolean hasClip(String clipName) {
		return clips.containsKey(clipName);
	}

	/**
	 * Only LOOP changes sampling; ONCE and HOLD both clamp the time to the clip duration.
	 */
	private enum LoopMode {
		ONCE,
		LOOP,
		HOLD
	}

	private static final class AnimationClip {
		private final String name;
		private final LoopMode loopMode;
		private final double duration;
		/**
		 * Keyed by model bone index; the index times three is the offset into each pose array.
		 */
		private final Map<Integer, BoneAnimation> bones;

		private AnimationClip(String name, LoopMode loopMode, double duration, Map<Integer, BoneAnimation> bones) {
			this.name = name;
			this.loopMode = loopMode;
			this.duration = duration;
			this.bones = bones;
		}

		private static AnimationClip parse(String name, JsonObject object, GeoModelData model, String context) {
			// These members are rejected rather than ignored, so an asset that relies on them
			// fails at load time instead of playing incompletely.
			reject(object, "anim_time_update", context);
			reject(object, "blend_weight", context);
			reject(object, "timeline", context);
			reject(object, "sound_effects", context);
			reject(object, "particle_effects", context);
			LoopMode loopMode = parseLoop(object.get("loop"), context);
			// NaN means the length was not declared, which keeps an explicit 0 distinct from an
			// absent value.
			double declaredDuration = optionalNonNegative(object, "animation_length", Double.NaN, context);
			JsonObject bonesJson = requireObject(object.get("bones"), context + " bones");
			Map<Integer, BoneAnimation> result = new LinkedHashMap<>();
			// Starts at 0, so a clip whose channels are all direct vectors ends with a maximum of
			// 0 and derives no duration.
			double maximumKeyTime = 0.0D;
			for (Map.Entry<String, JsonElement> entry : bonesJson.entrySet()) {
				int boneIndex = model.boneIndex(entry.getKey());
				if (boneIndex < 0) {
					throw new GeoAssetException(context + " targets unknown bone " + entry.getKey() + ".");
				}
				if (result.containsKey(boneIndex)) {
					throw new GeoAssetException(context + " targets bone " + entry.getKey() + " more than once.");
				}
				BoneAnimation animation = BoneAnimation.parse(requireObject(entry.getValue(), context + " bone " + entry.getKey()), context + " bone " + entry.getKey());
				maximumKeyTime = Math.max(maximumKeyTime, animation.maximumKeyTime());
				result.put(boneIndex, animation);
			}
			// A declared animation_length wins even if it is shorter than the last key. Otherwise
			// the last key time is used, for example 1.5 when the latest key is "1.5". If neither
			// is positive, the duration stays NaN or 0 and sample neither wraps nor clamps.
			double duration = declaredDuration;
			if (Double.isNaN(duration) && maximumKeyTime > 0.0D) {
				duration = maximumKeyTime;
			}
			return new AnimationClip(name, loopMode, duration, Collections.unmodifiableMap(result));
		}

		private void sample(double rawTime, GeoModelData.Pose pose) {
			if (!Double.isFinite(rawTime)) {
				throw new GeoAssetException("Geo animation " + name + " received non-finite time.");
			}
			// Negative times become 0 before looping, so the modulo below never sees a negative
			// value.
			double time = Math.max(0.0D, rawTime);
			if (!Double.isNaN(duration) && duration > 0.0D) {
				if (loopMode == LoopMode.LOOP) {
					// With a duration of 2.0, a time of 5.5 wraps to 1.5; because the time is
					// non-negative, the result lies in [0, duration).
					time = time % duration;
				} else {
					// For ONCE and HOLD, a time of 5.5 with a duration of 2.0 samples at 2.0,
					// which holds the final values.
					time = Math.min(time, duration);
				}
			}
			for (Map.Entry<Integer, BoneAnimation> bone : bones.entrySet()) {
				// For example, bone index 4 writes floats 12 to 14 of each pose array.
				bone.getValue().sample(time, pose, bone.getKey() * 3);
			}
		}
	}

	private static final class BoneAnimation {
		private final Channel position;
		private final Channel rotation;
		private final Channel scale;

		private BoneAnimation(Channel position, Channel rotation, Channel scale) {
			this.position = position;
			this.rotation = rotation;
			this.scale = scale;
		}

		private static BoneAnimation parse(JsonObject object, String context) {
			Channel position = parseOptionalChannel(object.get("position"), context + " position");
			Channel rotation = parseOptionalChannel(object.get("rotation"), context + " rotation");
			Channel scale = parseOptionalChannel(object.get("scale"), context + " scale");
			// At least one channel is required, so that a bone entry can never parse into a silent
			// no-op.
			if (position == null && rotation == null && scale == null) {
				throw new GeoAssetException(context + " has no position, rotation, or scale channel.");
			}
			return new BoneAnimation(position, rotation, scale);
		}

		private void sample(double time, GeoModelData.Pose pose, int offset) {
			if (position != null) {
				// Position and rotation are added to what the pose already holds and scale is
				// multiplied into it, so the result composes with values written there earlier.
				position.sample(time, pose.position, offset, ChannelOperation.ADD);
			}
			if (rotation != null) {
				rotation.sample(time, pose.animationRotation, offset, ChannelOperation.ADD);
			}
			if (scale != null) {
				scale.sample(time, pose.scale, offset, ChannelOperation.MULTIPLY);
			}
		}

		private double maximumKeyTime() {
			// This is the latest key time across the channels that are present; absent channels
			// count as 0.
			return Math.max(position == null ? 0.0D : position.maximumKeyTime(), Math.max(rotation == null ? 0.0D : rotation.maximumKeyTime(), scale == null ? 0.0D : scale.maximumKeyTime()));
		}
	}

	private enum ChannelOperation {
		ADD,
		MULTIPLY
	}

	/**
	 * An implementation computes a three-component value at the given time and folds it into
	 * destination starting at offset.
	 */
	private interface Channel {
		void sample(double time, float[] destination, int offset, ChannelOperation operation);

		double maximumKeyTime();
	}

	private static final class DirectChannel implements Channel {
		private final VectorExpression value;

		private DirectChannel(VectorExpression value) {
			this.value = value;
		}

		public void sample(double time, float[] destination, int offset, ChannelOperation operation) {
			apply(value.evaluate(time), destination, offset, operation);
		}

		public double maximumKeyTime() {
			// Constant and expression channels have no keys, so they never extend a clip's derived
			// length.
			return 0.0D;
		}
	}

	private static final class KeyframedChannel implements Channel {
		private final Keyframe[] frames;

		private KeyframedChannel(Keyframe[] frames) {
			this.frames = frames;
		}

		public void sample(double time, float[] destination, int offset, ChannelOperation operation) {
			float[] value;
			// Before the first key, its pre value is used, and after the last key, its post value;
			// nothing is extrapolated.
			if (time <= frames[0].time) {
				value = frames[0].pre.evaluate(time);
			} else if (time >= frames[frames.length - 1].time) {
				value = frames[frames.length - 1].post.evaluate(time);
			} else {
				// Scans forward to the first key at or after the time. Because the time lies
				// strictly between the first and last keys, right stays in range. For keys at 0, 1
				// and 2 and a time of 1.5, right is 2 and left is 1.
				int right = 1;
				while (right < frames.length && time > frames[right].time) {
					right++;
				}
				int left = right - 1;
				Keyframe leftFrame = frames[left];
				Keyframe rightFrame = frames[right];
				double span = rightFrame.time - leftFrame.time;
				// Keys have distinct times after parsing, and the guard keeps the division defined
				// regardless. For the example above, progress is (1.5 - 1) / (2 - 1) = 0.5.
				float progress = span <= 0.0D ? 0.0f : (float) ((time - leftFrame.time) / span);
				// A segment runs from the left key's post value to the right key's pre value, so a
				// key whose pre and post differ produces a jump at that key.
				float[] start = leftFrame.post.evaluate(time);
				float[] end = rightFrame.pre.evaluate(time);
				// The interpolation mode is taken from the segment's left key. At either end of
				// the list, a missing neighbour is replaced by the segment's own endpoint.
				if (leftFrame.catmullRom) {
					float[] p0 = left > 0 ? frames[left - 1].post.evaluate(time) : start;
					float[] p3 = right + 1 < frames.length ? frames[right + 1].pre.evaluate(time) : end;
					value = catmull(p0, start, end, p3, progress);
				} else {
					value = lerp(start, end, progress);
				}
			}
			apply(value, destination, offset, operation);
		}

		public double maximumKeyTime() {
			// Frames were sorted ascending during parsing, so the last frame has the latest time.
			return frames[frames.length - 1].time;
		}
	}

	private static final class Keyframe {
		private final double time;
		/**
		 * pre is the value approached from before the key and post the value leaving it; for a
		 * plain key both refer to the same expression.
		 */
		private final VectorExpression pre;
		private final VectorExpression post;
		private final boolean catmullRom;

		private Keyframe(double time, VectorExpression pre, VectorExpression post, boolean catmullRom) {
			this.time = time;
			this.pre = pre;
			this.post = post;
			this.catmullRom = catmullRom;
		}
	}

	private static final class VectorExpression {
		/**
		 * Exactly one of components and numeric is non-null, depending on which constructor was
		 * used.
		 */
		private final GeoMolangExpression[] components;
		private final float[] numeric;

		private VectorExpression(GeoMolangExpression[] components) {
			this.components = components;
			this.numeric = null;
		}

		private VectorExpression(float[] numeric) {
			this.components = null;
			this.numeric = numeric;
		}

		private float[] evaluate(double time) {
			if (numeric != null) {
				// The stored array itself is returned, so callers must only read it; apply, lerp
				// and catmull all leave their inputs unchanged.
				return numeric;
			}
			// Each MoLang component is evaluated at the given time on every call, producing a
			// fresh array.
			return new float[] {(float) components[0].evaluate(time), (float) components[1].evaluate(time), (float) components[2].evaluate(time)};
		}
	}

	private static Channel parseOptionalChannel(JsonElement element, String context) {
		// An absent or null entry yields no channel, and BoneAnimation skips null channels.
		if (element == null || element.isJsonNull()) {
			return null;
		}
		// A bare array, or an object with "vector", is constant over time; otherwise every member
		// of the object is a keyframe whose name is its time.
		if (element.isJsonArray()) {
			return new DirectChannel(parseVector(element, context));
		}
		JsonObject object = requireObject(element, context);
		if (object.has("vector")) {
			return new DirectChannel(parseVector(object.get("vector"), context));
		}
		List<Keyframe> frames = new ArrayList<>();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			double time;
			try {
				// Keyframe names are times written as strings, for example "0.5".
				time = Double.parseDouble(entry.getKey());
			} catch (NumberFormatException exception) {
				throw new GeoAssetException(context + " has non-numeric keyframe '" + entry.getKey() + "'.", exception);
			}
			if (!Double.isFinite(time) || time < 0.0D) {
				throw new GeoAssetException(context + " keyframe time must be finite and non-negative.");
			}
			JsonElement valueElement = entry.getValue();
			VectorExpression pre;
			VectorExpression post;
			boolean catmull = false;
			// An object without "vector" is in pre/post form; an array, or an object with
			// "vector", is a plain key used for both sides.
			if (valueElement.isJsonObject() && !valueElement.getAsJsonObject().has("vector")) {
				JsonObject valueObject = valueElement.getAsJsonObject();
				JsonElement preElement = valueObject.get("pre");
				JsonElement postElement = valueObject.get("post");
				if (preElement == null && postElement == null) {
					throw new GeoAssetException(context + " keyframe " + time + " must provide vector, pre, or post data.");
				}
				// When only one of pre and post is given, it is used for both.
				pre = parseVector(preElement == null ? postElement : preElement, context + " keyframe " + time + " pre");
				post = parseVector(postElement == null ? preElement : postElement, context + " keyframe " + time + " post");
				JsonElement lerpMode = valueObject.get("lerp_mode");
				if (lerpMode != null && !lerpMode.isJsonNull()) {
					if (!lerpMode.isJsonPrimitive() || !lerpMode.getAsJsonPrimitive().isString()) {
						throw new GeoAssetException(context + " keyframe " + time + " lerp_mode must be a string.");
					}
					String mode = lerpMode.getAsString();
					// Matching ignores case; catmullrom enables spline interpolation, linear and
					// an absent mode keep linear, and any other value is rejected.
					if ("catmullrom".equalsIgnoreCase(mode)) {
						catmull = true;
					} else if (!"linear".equalsIgnoreCase(mode)) {
						throw new GeoAssetException(context + " keyframe " + time + " uses unsupported lerp_mode " + mode + ".");
					}
				}
			} else {
				pre = parseVector(valueElement, context + " keyframe " + time);
				post = pre;
			}
			frames.add(new Keyframe(time, pre, post, catmull));
		}
		if (frames.isEmpty()) {
			throw new GeoAssetException(context + " contains no keyframes.");
		}
		// JSON member order need not follow time order, and sampling scans forward, so the frames
		// are sorted. Sorting also places equal times next to each other, so comparing neighbours
		// catches pairs such as "1" and "1.0".
		Collections.sort(frames, Comparator.comparingDouble(frame -> frame.time));
		for (int index = 1; index < frames.size(); index++) {
			if (frames.get(index - 1).time == frames.get(index).time) {
				throw new GeoAssetException(context + " contains duplicate keyframe " + frames.get(index).time + ".");
			}
		}
		return new KeyframedChannel(frames.toArray(new Keyframe[0]));
	}

	private static VectorExpression parseVector(JsonElement element, String context) {
		// Unwraps one level of {"vector": [...]} so that both forms are accepted.
		if (element != null && element.isJsonObject() && element.getAsJsonObject().has("vector")) {
			element = element.getAsJsonObject().get("vector");
		}
		if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() != 3) {
			throw new GeoAssetException(context + " must be a three-component vector.");
		}
		JsonArray array = element.getAsJsonArray();
		// If all three components are numbers, they are stored as floats and returned as they are.
		// If any one is a string, all three become MoLang expressions, and the numbers among them
		// become constants.
		boolean numeric = true;
		for (int index = 0; index < 3; index++) {
			JsonElement value = array.get(index);
			numeric &= value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
		}
		if (numeric) {
			float[] result = new float[3];
			for (int index = 0; index < 3; index++) {
				double value = array.get(index).getAsDouble();
				result[index] = (float) value;
				// Both the double and its float cast are checked, so a value such as 1e300, which
				// overflows to infinity as a float, is rejected.
				if (!Double.isFinite(value) || !Float.isFinite(result[index])) {
					throw new GeoAssetException(context + " component " + index + " must be finite.");
				}
			}
			return new VectorExpression(result);
		}
		GeoMolangExpression[] components = new GeoMolangExpression[3];
		for (int index = 0; index < 3; index++) {
			JsonElement value = array.get(index);
			if (value == null || !value.isJsonPrimitive()) {
				throw new GeoAssetException(context + " component " + index + " must be a number or MoLang string.");
			}
			if (value.getAsJsonPrimitive().isNumber()) {
				components[index] = GeoMolangExpression.constant(value.getAsDouble(), context + " component " + index);
			} else if (value.getAsJsonPrimitive().isString()) {
				components[index] = GeoMolangExpression.compile(value.getAsString(), context + " component " + index);
			} else {
				throw new GeoAssetException(context + " component " + index + " must be a number or MoLang string.");
			}
		}
		return new VectorExpression(components);
	}

	private static void apply(float[] value, float[] destination, int offset, ChannelOperation operation) {
		for (int component = 0; component < 3; component++) {
			// Catches expressions that evaluate to NaN or infinity at sample time; components
			// processed before the failing one have already been written.
			if (!Float.isFinite(value[component])) {
				throw new GeoAssetException("Geo animation channel produced a non-finite value.");
			}
			if (operation == ChannelOperation.ADD) {
				destination[offset + component] += value[component];
			} else {
				destination[offset + component] *= value[component];
			}
		}
	}

	private static float[] lerp(float[] start, float[] end, float progress) {
		return new float[] {start[0] + (end[0] - start[0]) * progress, start[1] + (end[1] - start[1]) * progress, start[2] + (end[2] - start[2]) * progress};
	}

	/**
	 * Uniform Catmull-Rom between p1 and p2, with p0 and p3 as neighbours; t = 0 gives p1 and t =
	 * 1 gives p2.
	 */
	private static float[] catmull(float[] p0, float[] p1, float[] p2, float[] p3, float t) {
		float[] result = new float[3];
		float t2 = t * t;
		float t3 = t2 * t;
		for (int component = 0; component < 3; component++) {
			result[component] = 0.5f * ((2.0f * p1[component]) + (-p0[component] + p2[component]) * t + (2.0f * p0[component] - 5.0f * p1[component] + 4.0f * p2[component] - p3[component]) * t2 + (-p0[component] + 3.0f * p1[component] - 3.0f * p2[component] + p3[component]) * t3);
		}
		return result;
	}

	private static LoopMode parseLoop(JsonElement element, String context) {
		// An absent or null loop means the clip plays once.
		if (element == null || element.isJsonNull()) {
			return LoopMode.ONCE;
		}
		if (!element.isJsonPrimitive()) {
			throw new GeoAssetException(context + " loop must be boolean or string.");
		}
		if (element.getAsJsonPrimitive().isBoolean()) {
			// true gives LOOP and false gives ONCE; the only string accepted is
			// hold_on_last_frame, matched without regard to case.
			return element.getAsBoolean() ? LoopMode.LOOP : LoopMode.ONCE;
		}
		if (element.getAsJsonPrimitive().isString() && "hold_on_last_frame".equalsIgnoreCase(element.getAsString())) {
			return LoopMode.HOLD;
		}
		throw new GeoAssetException(context + " uses unsupported loop value " + element + ".");
	}

	private static void reject(JsonObject object, String member, String context) {
		if (object.has(member)) {
			throw new GeoAssetException(context + " uses unsupported " + member + ". Animation controllers and effect timelines are outside this renderer.");
		}
	}

	/**
	 * Returns fallback when the member is absent or null; a present value must be a finite,
	 * non-negative number.
	 */
	private static double optionalNonNegative(JsonObject object, String member, double fallback, String context) {
		JsonElement element = object.get(member);
		if (element == null || element.isJsonNull()) {
			return fallback;
		}
		if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
			throw new GeoAssetException(context + " " + member + " must be numeric.");
		}
		double value = element.getAsDouble();
		if (!Double.isFinite(value) || value < 0.0D) {
			throw new GeoAssetException(context + " " + member + " must be finite and non-negative.");
		}
		return value;
	}

	private static JsonObject requireObject(JsonElement element, String context) {
		if (element == null || !element.isJsonObject()) {
			throw new GeoAssetException(context + " must be an object.");
		}
		return element.getAsJsonObject();
	}

	private static String requireString(JsonObject object, String member, String context) {
		JsonElement element = object.get(member);
		if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
			throw new GeoAssetException(context + " is missing string " + member + ".");
		}
		return element.getAsString();
	}
}
