/*
 * Loads Bedrock-style keyframe animations from a bundled JSON resource and samples them per bone
 * at a given time. load parses every entry under "animations" into an unmodifiable, ordered map of
 * clips. Each clip holds, per bone, position, rotation and scale tracks of sorted keyframes with
 * separate pre and post values. channels clamps or wraps the requested time by the clip length and
 * evaluates each track with linear or Catmull-Rom interpolation into new arrays.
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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BedrockClipSampler {
	private final Map<String, Clip> clips;
	private BedrockClipSampler(Map<String, Clip> clips) { this.clips = clips; }

	public static BedrockClipSampler load(String asset) {
		String path = "/assets/iceeramen/animations/" + asset + ".animation.json";
		try (InputStream stream = BedrockClipSampler.class.getResourceAsStream(path)) {
			// A missing resource throws, and read errors are rewrapped as IllegalStateException;
			// parse errors from Gson are not caught here.
			if (stream == null) throw new IllegalStateException("Missing animation asset " + path);
			JsonObject root = new JsonParser().parse(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
			Map<String, Clip> clips = new LinkedHashMap<>();
			// LinkedHashMap keeps the clips in file order, which clips() then exposes.
			for (Map.Entry<String, com.google.gson.JsonElement> e : root.getAsJsonObject("animations").entrySet())
				clips.put(e.getKey(), new Clip(e.getKey(), e.getValue().getAsJsonObject()));
			return new BedrockClipSampler(Collections.unmodifiableMap(clips));
		} catch (IOException exception) { throw new IllegalStateException("Cannot read animation asset " + path, exception); }
	}

	public Set<String> clips() { return clips.keySet(); }
	public double length(String clip) { return require(clip).length; }
	public boolean loops(String clip) { return require(clip).loop; }

	/**
	 * Every requested bone gets an entry, even if the clip does not animate it, and a clip that
	 * animates a bone outside the set throws. Negative time becomes 0. A looping clip wraps, so
	 * 2.5 s in a 1.0 s loop samples 0.5, while other clips clamp, so 2.5 samples 1.0.
	 */
	public Map<String, AnimalPose.Channels> channels(String clip, double seconds, Set<String> bones) {
		Clip source = require(clip);
		Map<String, AnimalPose.Channels> result = new LinkedHashMap<>();
		for (String bone : bones) result.put(bone, new AnimalPose.Channels());
		double time = Math.max(0.0, seconds);
		time = source.loop && source.length > 0.0 ? time % source.length : Math.min(time, source.length);
		for (Map.Entry<String, Track[]> channels : source.tracks.entrySet()) {
			AnimalPose.Channels target = result.get(channels.getKey());
			if (target == null) throw new IllegalStateException("Clip " + clip + " animates unknown bone " + channels.getKey());
			Track[] tracks = channels.getValue();
			// Track slots are fixed: 0 is position, 1 is rotation, 2 is scale; a null slot leaves
			// that channel as a new Channels holds it.
			if (tracks[0] != null) target.position = tracks[0].at(time);
			if (tracks[1] != null) target.rotation = tracks[1].at(time);
			if (tracks[2] != null) target.scale = tracks[2].at(time);
		}
		return result;
	}

	private Clip require(String clip) {
		Clip value = clips.get(clip);
		if (value == null) throw new IllegalArgumentException("Unknown clip " + clip);
		return value;
	}

	private static final class Clip {
		final double length; final boolean loop; final Map<String, Track[]> tracks = new LinkedHashMap<>();
		Clip(String name, JsonObject json) {
			com.google.gson.JsonElement loop = json.get("loop");
			// loop is true for the boolean true or the string "true"; anything else, or no key at
			// all, means no looping.
			this.loop = loop != null && loop.isJsonPrimitive() && (loop.getAsJsonPrimitive().isBoolean() ? loop.getAsBoolean() : "true".equals(loop.getAsString()));
			double longest = 0.0;
			JsonObject bones = json.getAsJsonObject("bones");
			if (bones != null) for (Map.Entry<String, com.google.gson.JsonElement> entry : bones.entrySet()) {
				JsonObject bone = entry.getValue().getAsJsonObject();
				Track[] tracks = { Track.parse(bone.get("position")), Track.parse(bone.get("rotation")), Track.parse(bone.get("scale")) };
				for (Track track : tracks) if (track != null) longest = Math.max(longest, track.lastTime());
				this.tracks.put(entry.getKey(), tracks);
			}
			// Without animation_length, the length is the latest keyframe time over all tracks;
			// the check rejects negative, NaN and infinite lengths.
			length = json.has("animation_length") ? json.get("animation_length").getAsDouble() : longest;
			if (!(length >= 0.0) || Double.isInfinite(length)) throw new IllegalStateException("Clip " + name + " has an invalid length");
		}
	}

	private static final class Track {
		/**
		 * Parallel arrays ordered by ascending time; pre and post can differ at a key, which makes
		 * a jump in value there.
		 */
		final double[] times; final double[][] pre, post; final boolean[] catmull;
		private Track(double[] times, double[][] pre, double[][] post, boolean[] catmull) { this.times = times; this.pre = pre; this.post = post; this.catmull = catmull; }
		static Track parse(com.google.gson.JsonElement json) {
			if (json == null || json.isJsonNull()) return null;
			// A bare array, a number or an object with "vector" becomes a single key at time 0, so
			// the track is constant at every time.
			if (json.isJsonArray() || json.isJsonPrimitive()
					|| (json.isJsonObject() && json.getAsJsonObject().has("vector"))) {
				double[] value = vector(json);
				return new Track(new double[] {0.0}, new double[][] {value}, new double[][] {value}, new boolean[] {false});
			}
			List<Map.Entry<String, com.google.gson.JsonElement>> keys = new ArrayList<>(json.getAsJsonObject().entrySet());
			// Sorts keys by numeric value, so "0.5" comes before "10"; a key that is not a number
			// throws NumberFormatException.
			Collections.sort(keys, Comparator.comparingDouble(key -> Double.parseDouble(key.getKey())));
			int count = keys.size();
			double[] times = new double[count]; double[][] pre = new double[count][], post = new double[count][];
			boolean[] catmull = new boolean[count];
			for (int i = 0; i < count; i++) {
				times[i] = Double.parseDouble(keys.get(i).getKey());
				com.google.gson.JsonElement value = keys.get(i).getValue();
				if (value.isJsonObject() && !value.getAsJsonObject().has("vector")) {
					// A missing pre falls back to post and the reverse; a key with neither makes
					// vector throw.
					JsonObject key = value.getAsJsonObject(); com.google.gson.JsonElement before = key.has("pre") ? key.get("pre") : key.get("post");
					com.google.gson.JsonElement after = key.has("post") ? key.get("post") : key.get("pre");
					pre[i] = vector(before); post[i] = vector(after);
					catmull[i] = key.has("lerp_mode") && "catmullrom".equalsIgnoreCase(key.get("lerp_mode").getAsString());
				} else pre[i] = post[i] = vector(value);
			}
			return new Track(times, pre, post, catmull);
		}
		double lastTime() { return times[times.length - 1]; }
		double[] at(double time) {
			int last = times.length - 1;
			// Outside the key range the first pre or the last post is returned as a copy, so
			// callers cannot change stored keys.
			if (time <= times[0]) return pre[0].clone();
			if (time >= times[last]) return post[last].clone();
			int right = 1;
			while (right < last && time > times[right]) right++;
			int left = right - 1; double span = times[right] - times[left];
			double t = span <= 0.0 ? 0.0 : (time - times[left]) / span;
			// A segment runs from the left key's post value to the right key's pre value.
			double[] start = post[left], end = pre[right], result = new double[3];
			// The left key's lerp mode picks the curve. Missing neighbours at either end reuse the
			// segment's endpoints, and the uniform Catmull-Rom terms give start at t = 0 and end
			// at t = 1.
			if (catmull[left]) {
				double[] before = left > 0 ? post[left - 1] : start, after = right + 1 <= last ? pre[right + 1] : end;
				double t2 = t * t, t3 = t2 * t;
				for (int i = 0; i < 3; i++) result[i] = 0.5 * (2.0 * start[i] + (-before[i] + end[i]) * t
						+ (2.0 * before[i] - 5.0 * start[i] + 4.0 * end[i] - after[i]) * t2
						+ (-before[i] + 3.0 * start[i] - 3.0 * end[i] + after[i]) * t3);
			} else for (int i = 0; i < 3; i++) result[i] = start[i] + (end[i] - start[i]) * t;
			return result;
		}
	}

	private static double[] vector(com.google.gson.JsonElement json) {
		if (json != null && json.isJsonObject()) json = json.getAsJsonObject().get("vector");
		if (json == null) throw new IllegalStateException("Animation key has no vector");
		// A scalar applies to all three axes, so 2 becomes {2, 2, 2}; arrays use their first three
		// entries.
		if (json.isJsonPrimitive()) { double value = json.getAsDouble(); return new double[] {value, value, value}; }
		JsonArray array = json.getAsJsonArray();
		return new double[] {array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()};
	}
}
