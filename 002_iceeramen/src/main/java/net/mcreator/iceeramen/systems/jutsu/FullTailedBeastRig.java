/*
 * Loads tailed-beast rig profiles from a bundled JSON resource when the class initializes, and
 * builds at most one rig per tail number, kept in a shared cache. Each rig reads its profile into
 * fields that are set once, builds an AnimalPose from two asset paths, and checks its appendage
 * bones and clips against that pose. The action sampler picks a clip from an action code and eases
 * it in over the locomotion pose. The geometry methods take a sampled pose, read head points or
 * cube boxes from it, and multiply them by the rig's scale.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.iceeramen.systems.progression.TailedBeastDefinition;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

public final class FullTailedBeastRig {
	public static final double BODY_HEIGHT = 25.2;
	public static final int BOMB_RELEASE_TICK = 80;
	/**
	 * The bomb action is sampled only while its age is at most this many ticks, and bombTime
	 * clamps its input to 0..112.
	 */
	public static final int BOMB_DURATION_TICKS = 112;
	/**
	 * Keyed by tail number, so later of() calls for the same number get the same instance.
	 */
	private static final Map<Integer, FullTailedBeastRig> CACHE = new ConcurrentHashMap<>();
	/**
	 * Holds the "rigs" object keyed by tail number as a decimal string; load throws
	 * IllegalStateException when the resource is missing, which fails class initialization.
	 */
	private static final JsonObject PROFILES = load();
	private final String base;
	private final int number;
	private final double scale;
	private final double bombRadius;
	private final double bodyHeight;
	private final double[] mouthPoint;
	private final double[] eyePoint;
	private final String crouchBone;
	private final String jumpBone;
	private final double jumpBaseline;
	private final double jumpTakeoff;
	private final double jumpAirHold;
	/**
	 * Rows of [tick, clip seconds] that bombTime interpolates between, with ticks expected in
	 * ascending order.
	 */
	private final double[][] bombKeys;
	private final AnimalPose pose;
	private final Map<String, List<String>> parts;
	private final List<AttackProfile> attacks;
	private final Set<String> appendageBones;
	private final Set<String> authoredAppendageClips;

	private static JsonObject load() {
		try (InputStream input = FullTailedBeastRig.class.getResourceAsStream("/assets/iceeramen/data/tailed_beast/full_rigs.json")) {
			if (input == null)
				throw new IllegalStateException("Missing full tailed beast profiles");
			return new JsonParser().parse(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("rigs");
		} catch (IOException error) {
			throw new IllegalStateException("Cannot load full tailed beast profiles", error);
		}
	}

	/**
	 * Returns false, and does not throw, when the registry gives null for the id or the beast's
	 * tail number has no profile.
	 */
	public static boolean supports(String beastId) {
		TailedBeastDefinition beast = TailedBeastDefinitionRegistry.get(beastId);
		return beast != null && PROFILES.has(Integer.toString(beast.getTailNumber()));
	}

	public static FullTailedBeastRig of(String beastId) {
		return of(TailedBeastDefinitionRegistry.require(beastId).getTailNumber());
	}

	/**
	 * Throws IllegalArgumentException for a number without a profile; otherwise computeIfAbsent
	 * builds the rig once and caches it.
	 */
	public static FullTailedBeastRig of(int number) {
		if (!PROFILES.has(Integer.toString(number)))
			throw new IllegalArgumentException("Full beast rig is unavailable: " + number);
		return CACHE.computeIfAbsent(number, FullTailedBeastRig::new);
	}

	private FullTailedBeastRig(int number) {
		this.number = number;
		JsonObject json = PROFILES.getAsJsonObject(Integer.toString(number));
		base = json.get("base").getAsString();
		scale = json.get("scale").getAsDouble();
		bodyHeight = json.get("body_height").getAsDouble();
		bombRadius = json.get("bomb_radius").getAsDouble();
		mouthPoint = vector(json.getAsJsonArray("mouth_point"));
		eyePoint = vector(json.getAsJsonArray("eye_point"));
		// Without a "crouch_bone" entry, rig 2 crouches on "pelvis" and every other rig on "body".
		crouchBone = json.has("crouch_bone") ? json.get("crouch_bone").getAsString() : number == 2 ? "pelvis" : "body";
		JsonObject jump = json.has("jump") ? json.getAsJsonObject("jump") : null;
		// Default jump bones when there is no "jump" object; the empty string for the other rigs
		// turns off the jump height clamp in sample(clip, seconds).
		jumpBone = jump == null ? number == 1 || number == 4 ? "root" : number == 2 ? "pelvis" : number == 5 ? "body" : ""
				: jump.get("bone").getAsString();
		jumpBaseline = jump == null ? number == 2 ? -2.3 : 0.0 : jump.get("baseline").getAsDouble();
		// The takeoff and air-hold defaults are clip times in seconds that jumpTime and
		// jumpLandingTime move between.
		jumpTakeoff = jump == null ? number == 2 ? 0.675 : number == 5 ? 0.6 : 0.45 : jump.get("takeoff").getAsDouble();
		jumpAirHold = jump == null ? number == 2 ? 1.15 : number == 5 ? 1.05 : 0.85 : jump.get("air_hold").getAsDouble();
		JsonArray keys = json.getAsJsonArray("bomb_keys");
		// Each key needs at least two numbers; any extra values are ignored.
		bombKeys = new double[keys.size()][2];
		for (int i = 0; i < keys.size(); i++) {
			JsonArray key = keys.get(i).getAsJsonArray();
			bombKeys[i][0] = key.get(0).getAsDouble();
			bombKeys[i][1] = key.get(1).getAsDouble();
		}
		pose = new AnimalPose("tailed_beast/" + base + "_body", "tailed_beast/" + base);
		LinkedHashSet<String> appendages = new LinkedHashSet<>();
		if (json.has("appendage_bones")) {
			for (JsonElement bone : json.getAsJsonArray("appendage_bones"))
				appendages.add(bone.getAsString());
		} else {
			// With no explicit list, every pose bone whose name starts with "tail" counts as an
			// appendage, in the pose's iteration order.
			for (String bone : pose.bones())
				if (bone.startsWith("tail"))
					appendages.add(bone);
		}
		// An explicit list that names a bone the model lacks fails here, at construction, rather
		// than later at lookup.
		if (!pose.bones().containsAll(appendages))
			throw new IllegalStateException("Unknown full beast appendage: " + base);
		appendageBones = Collections.unmodifiableSet(appendages);
		LinkedHashSet<String> authored = new LinkedHashSet<>();
		if (json.has("authored_appendage_clips")) {
			for (JsonElement clip : json.getAsJsonArray("authored_appendage_clips"))
				authored.add(clip.getAsString());
		} else {
			// Default authored clips are the bomb clip and any clip whose name contains "whip".
			for (String clip : pose.clips())
				if (clip.equals("tailed_beast_bomb") || clip.contains("whip"))
					authored.add(clip);
		}
		if (!pose.clips().containsAll(authored))
			throw new IllegalStateException("Unknown full beast appendage clip: " + base);
		authoredAppendageClips = Collections.unmodifiableSet(authored);

		// LinkedHashMap keeps the JSON group order, so partBounds returns its boxes in that order.
		LinkedHashMap<String, List<String>> groups = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("parts").entrySet()) {
			List<String> names = new ArrayList<>();
			for (JsonElement name : entry.getValue().getAsJsonArray())
				names.add(name.getAsString());
			groups.put(entry.getKey(), Collections.unmodifiableList(names));
		}
		parts = Collections.unmodifiableMap(groups);
		List<AttackProfile> profiles = new ArrayList<>();
		// Every attack reads its clip length from the pose, so the pose has to exist before this
		// loop runs.
		for (JsonElement attack : json.getAsJsonArray("attacks"))
			profiles.add(new AttackProfile(attack.getAsJsonObject(), pose));
		attacks = Collections.unmodifiableList(profiles);
	}

	public String base() {
		return base;
	}

	public String asset() {
		return base;
	}

	public String headBone() {
		return "head";
	}

	public String crouchBone() {
		return crouchBone;
	}

	public String jumpBone() {
		return jumpBone;
	}

	public int number() {
		return number;
	}

	/**
	 * Only rig 7 flies; locomotionClip gives the same rig its own airborne handling.
	 */
	public boolean flies() {
		return number == 7;
	}

	public double scale() {
		return scale;
	}

	public double bodyHeight() {
		return bodyHeight;
	}

	public double bombRadius() {
		return bombRadius;
	}

	public boolean hasClip(String clip) {
		return pose.clips().contains(clip);
	}

	public double duration(String clip) {
		return pose.duration(clip);
	}

	public Set<String> clips() {
		return pose.clips();
	}

	public Set<String> bones() {
		return pose.bones();
	}

	public Set<String> appendageBones() {
		return appendageBones;
	}

	public boolean isAppendageBone(String bone) {
		return appendageBones.contains(bone);
	}

	public boolean authoredAppendages(String clip) {
		return authoredAppendageClips.contains(clip);
	}

	public Map<String, List<String>> parts() {
		return parts;
	}

	public int attackCount() {
		return attacks.size();
	}

	public List<AttackProfile> attacks() {
		return attacks;
	}

	public AttackProfile attack(int index) {
		// floorMod wraps any index into range; for example, with 3 attacks, -1 picks 2 and 4 picks
		// 1. An empty list throws ArithmeticException.
		return attacks.get(Math.floorMod(index, attacks.size()));
	}

	public AnimalPose.Sample sample(String clip, double seconds) {
		AnimalPose.Sample sampled = pose.sample(clip, seconds);
		// For the jump clip, this edits copies of the channels, leaving the sampled ones
		// unchanged. It caps the jump bone's Y so it never rises above the baseline; with a
		// baseline of -2.3, a sampled Y of 1.0 becomes -2.3. Then it rebuilds the sample.
		if ("jump".equals(clip) && !jumpBone.isEmpty()) {
			Map<String, AnimalPose.Channels> values = new LinkedHashMap<>();
			for (Map.Entry<String, AnimalPose.Channels> entry : sampled.channels.entrySet())
				values.put(entry.getKey(), entry.getValue().copy());
			AnimalPose.Channels root = values.get(jumpBone);
			root.position[1] = Math.min(jumpBaseline, root.position[1]);
			return pose.sample(values);
		}
		return sampled;
	}

	public AnimalPose.Sample sample(Map<String, AnimalPose.Channels> composed) {
		return pose.sample(composed);
	}

	/**
	 * Rigs that have "quick_roar" use "long_roar" for variant 1 and "quick_roar" for any other
	 * variant; rigs without it use "open_mouth" for rig 6 and "wing_fan" for the rest.
	 */
	public String roarClip(int variant) {
		if (hasClip("quick_roar"))
			return variant == 1 ? "long_roar" : "quick_roar";
		return number == 6 ? "open_mouth" : "wing_fan";
	}

	public int roarDurationTicks(int variant) {
		// Converts seconds to ticks at 20 per second and rounds up, so 2.01 s gives 41 ticks.
		return (int) Math.ceil(duration(roarClip(variant)) * 20.0);
	}

	public String locomotionClip(boolean moving, boolean sprinting, boolean airborne) {
		// Rig 7 ignores the moving and sprinting flags. Other rigs jump while airborne when they
		// have the clip, and sprinting falls back to "walk" when there is no "run" clip.
		if (number == 7)
			return airborne ? "flying_idle" : "idle";
		if (airborne && hasClip("jump"))
			return "jump";
		return moving ? sprinting && hasClip("run") ? "run" : "walk" : "idle";
	}

	public double jumpTime(double airborneAgeTicks) {
		// Moves from the takeoff time to the air-hold time over the first 6 airborne ticks, then
		// holds. With the defaults 0.45 and 0.85, age 3 gives 0.45 + 0.4 × 0.5 = 0.65 s.
		return jumpTakeoff + (jumpAirHold - jumpTakeoff) * Math.max(0.0, Math.min(1.0, airborneAgeTicks / 6.0));
	}

	public double jumpLandingTime(double landingAgeTicks) {
		if (!hasClip("jump"))
			return 0.0;
		// Plays from the air-hold time to the end of the jump clip over 8 landing ticks; a rig
		// with no jump clip returns 0.
		return jumpAirHold + (duration("jump") - jumpAirHold) * Math.max(0.0, Math.min(1.0, landingAgeTicks / 8.0));
	}

	public AnimalPose.Sample sample(int action, int variant, double ageTicks, String locomotion,
			double locomotionSeconds) {
		// An unknown locomotion clip falls back to "idle", so the base pose always comes from a
		// clip name that exists.
		String movement = hasClip(locomotion) ? locomotion : "idle";
		AnimalPose.Sample idle = sample(movement, Math.max(0.0, locomotionSeconds));
		String clip = null;
		double seconds = 0.0;
		// Action codes in use: 2 bomb, 3 attack, 1 roar, 4 death. Once an action's window has
		// passed, or for any other code, the locomotion pose is returned.
		if (action == 2 && ageTicks <= BOMB_DURATION_TICKS) {
			clip = "tailed_beast_bomb";
			seconds = bombTime(ageTicks);
		} else if (action == 3 && ageTicks <= attack(variant).durationTicks) {
			clip = attack(variant).clip;
			seconds = attack(variant).time(ageTicks);
		} else if (action == 1 && ageTicks <= roarDurationTicks(variant)) {
			clip = roarClip(variant);
			seconds = Math.max(0.0, ageTicks) / 20.0;
		} else if (action == 4) {
			clip = "death";
			seconds = Math.max(0.0, ageTicks) / 20.0;
		}
		if (clip == null)
			return idle;
		AnimalPose.Sample target = sample(clip, seconds);
		// Death plays its clip directly with no ease-in.
		if (action == 4)
			return target;
		// Eases over the first 2 ticks with a smoothstep weight. At age 0.5, alpha is 0.25, so the
		// weight is 0.0625 × 2.5 = 0.15625 of the action pose.
		double alpha = Math.max(0.0, Math.min(1.0, ageTicks / 2.0));
		if (alpha == 1.0)
			return target;
		return pose.sample(channelsBlend(idle.channels, target.channels, alpha * alpha * (3.0 - 2.0 * alpha)));
	}

	public double bombTime(double ticks) {
		// Clamps to 0..112, then interpolates linearly inside the first segment whose end tick is
		// at or past the input. For keys [0,0], [40,1], [112,3], tick 76 gives alpha 36/72 = 0.5,
		// so the result is 2.0. A single key returns its own value.
		ticks = Math.max(0.0, Math.min(BOMB_DURATION_TICKS, ticks));
		for (int i = 1; i < bombKeys.length; i++) {
			if (ticks <= bombKeys[i][0]) {
				double alpha = (ticks - bombKeys[i - 1][0]) / (bombKeys[i][0] - bombKeys[i - 1][0]);
				return bombKeys[i - 1][1] + (bombKeys[i][1] - bombKeys[i - 1][1]) * alpha;
			}
		}
		return bombKeys[bombKeys.length - 1][1];
	}

	/**
	 * Turns a head-local offset into a pose-space point; the result is not multiplied by scale
	 * here.
	 */
	public Vector3d mouth(AnimalPose.Sample sample) {
		return point(sample, mouthPoint);
	}

	public Vector3d eye(AnimalPose.Sample sample) {
		return point(sample, eyePoint);
	}

	public Vector3d mouthForward(AnimalPose.Sample sample) {
		double[] direction = sample.direction("head", 0.0, 0.0, 1.0);
		// Takes the head's local +Z axis in the current pose and normalizes it to unit length.
		return new Vector3d(direction[0], direction[1], direction[2]).func_72432_b();
	}

	public Vector3d chargeCenter(AnimalPose.Sample sample) {
		// Scales the mouth point to world size, then pushes it forward along the head direction by
		// the bomb radius plus 0.1, so the charge sphere sits just in front of the mouth.
		return mouth(sample).func_186678_a(scale).func_178787_e(mouthForward(sample).func_186678_a(bombRadius + 0.1));
	}

	private Vector3d point(AnimalPose.Sample sample, double[] point) {
		double[] value = sample.point("head", point[0], point[1], point[2]);
		return new Vector3d(value[0], value[1], value[2]);
	}

	public Vector3d seat(AnimalPose.Sample sample) {
		// Treats the head cube with the largest volume as the skull. Corners 1, 2 and 4 each
		// differ from corner 0 by one index bit, so these three distances are the cube's edge
		// lengths. When volumes tie, the first cube is kept.
		double[][] skull = null;
		double largest = -1.0;
		for (double[][] cube : sample.cubeVertices(headBone())) {
			double volume = distance(cube[0], cube[1]) * distance(cube[0], cube[2]) * distance(cube[0], cube[4]);
			if (volume > largest) {
				largest = volume;
				skull = cube;
			}
		}
		// Returns null when the head bone has no cubes.
		if (skull == null)
			return null;
		double[] best = null;
		// Averages the four corners on each of the six faces, where bit `axis` of the corner index
		// equals `side`. It keeps the face center with the highest Y, which is the top of the
		// skull in the current pose.
		for (int axis = 0; axis < 3; axis++) {
			for (int side = 0; side < 2; side++) {
				double[] center = new double[3];
				for (int corner = 0; corner < 8; corner++) {
					if (((corner >> axis) & 1) != side)
						continue;
					for (int i = 0; i < 3; i++)
						center[i] += skull[corner][i] / 4.0;
				}
				if (best == null || center[1] > best[1])
					best = center;
			}
		}
		return new Vector3d(best[0] * scale, best[1] * scale, best[2] * scale);
	}

	private static double distance(double[] a, double[] b) {
		double x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
		return Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * Unions each group's bone boxes, skipping bones that have no cubes; a group with no cubes at
	 * all is left out.
	 */
	public Map<String, AxisAlignedBB> partBounds(AnimalPose.Sample sample) {
		Map<String, AxisAlignedBB> cubes = sample.cubeBounds();
		LinkedHashMap<String, AxisAlignedBB> result = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> part : parts.entrySet()) {
			AxisAlignedBB bounds = union(cubes, part.getValue());
			if (bounds != null)
				result.put(part.getKey(), scaled(bounds));
		}
		return result;
	}

	public Map<String, AxisAlignedBB> boneBounds(AnimalPose.Sample sample) {
		LinkedHashMap<String, AxisAlignedBB> result = new LinkedHashMap<>();
		for (Map.Entry<String, AxisAlignedBB> entry : sample.cubeBounds().entrySet())
			result.put(entry.getKey(), scaled(entry.getValue()));
		return result;
	}

	public AxisAlignedBB contactBounds(AnimalPose.Sample sample, int attack, int contact) {
		// Returns null when none of the contact's bones has a cube.
		AxisAlignedBB bounds = union(sample.cubeBounds(), Arrays.asList(attack(attack).bonesForContact(contact)));
		return bounds == null ? null : scaled(bounds);
	}

	/**
	 * A contact bone is a root when its parent is not in the same contact. For example, if tail2
	 * is the child of tail1 and tail5 is the child of tail4, the contact {tail1, tail2, tail5} has
	 * roots tail1 and tail5.
	 */
	public String[] contactRoots(int attack, int contact) {
		Set<String> contactBones = new LinkedHashSet<>(Arrays.asList(attack(attack).bonesForContact(contact)));
		List<String> roots = new ArrayList<>();
		for (String bone : contactBones) {
			if (!contactBones.contains(pose.parent(bone)))
				roots.add(bone);
		}
		return roots.toArray(new String[0]);
	}

	public AxisAlignedBB contactBounds(AnimalPose.Sample sample, int attack, int contact, String root) {
		List<String> selected = new ArrayList<>();
		for (String bone : attack(attack).bonesForContact(contact)) {
			// Walks each bone's parent chain up to null and keeps the bone if the chain meets
			// root, the root itself included.
			for (String ancestor = bone; ancestor != null; ancestor = pose.parent(ancestor)) {
				if (ancestor.equals(root)) {
					selected.add(bone);
					break;
				}
			}
		}
		AxisAlignedBB bounds = union(sample.cubeBounds(), selected);
		return bounds == null ? null : scaled(bounds);
	}

	/**
	 * Unions every part box, each already scaled; returns null when no part has cubes.
	 */
	public AxisAlignedBB bodyBounds(AnimalPose.Sample sample) {
		AxisAlignedBB bounds = null;
		for (AxisAlignedBB part : partBounds(sample).values())
			bounds = bounds == null ? part : bounds.func_111270_a(part);
		return bounds;
	}

	/**
	 * Multiplies every min and max coordinate by the rig scale.
	 */
	private AxisAlignedBB scaled(AxisAlignedBB box) {
		return new AxisAlignedBB(box.field_72340_a * scale, box.field_72338_b * scale, box.field_72339_c * scale,
				box.field_72336_d * scale, box.field_72337_e * scale, box.field_72334_f * scale);
	}

	private static AxisAlignedBB union(Map<String, AxisAlignedBB> cubes, Collection<String> bones) {
		AxisAlignedBB bounds = null;
		for (String bone : bones) {
			AxisAlignedBB next = cubes.get(bone);
			if (next != null)
				bounds = bounds == null ? next : bounds.func_111270_a(next);
		}
		return bounds;
	}

	/**
	 * The keys of the result come from `to`, so bones found only in `from` are dropped. A bone
	 * missing from `from`, or an alpha of 1, copies the target's channels.
	 */
	public static Map<String, AnimalPose.Channels> channelsBlend(Map<String, AnimalPose.Channels> from,
			Map<String, AnimalPose.Channels> to, double alpha) {
		alpha = Math.max(0.0, Math.min(1.0, alpha));
		LinkedHashMap<String, AnimalPose.Channels> result = new LinkedHashMap<>();
		for (Map.Entry<String, AnimalPose.Channels> entry : to.entrySet()) {
			AnimalPose.Channels b = entry.getValue();
			AnimalPose.Channels a = from.get(entry.getKey());
			if (alpha == 1.0) {
				result.put(entry.getKey(), b.copy());
				continue;
			}
			if (a == null) {
				result.put(entry.getKey(), b.copy());
				continue;
			}
			AnimalPose.Channels value = new AnimalPose.Channels();
			for (int axis = 0; axis < 3; axis++) {
				value.position[axis] = a.position[axis] + (b.position[axis] - a.position[axis]) * alpha;
				value.scale[axis] = a.scale[axis] + (b.scale[axis] - a.scale[axis]) * alpha;
				double delta = b.rotation[axis] - a.rotation[axis];
				// Wraps the rotation difference into -180..180 so the blend takes the short way
				// round. From 170 to -170, -340 becomes 20, so halfway is 180 and not 0.
				delta = ((delta + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
				value.rotation[axis] = a.rotation[axis] + delta * alpha;
			}
			result.put(entry.getKey(), value);
		}
		return result;
	}

	/**
	 * One attack: its clip, its length in ticks, and its contact windows, each with the bones that
	 * can hit.
	 */
	public static final class AttackProfile {
		public final String clip;
		public final int durationTicks;
		private final int[] starts;
		private final int[] ends;
		private final String[][] bones;
		private final double clipLength;

		private AttackProfile(JsonObject json, AnimalPose pose) {
			clip = json.get("clip").getAsString();
			durationTicks = json.get("duration_ticks").getAsInt();
			clipLength = pose.duration(clip);
			JsonArray contacts = json.getAsJsonArray("contacts");
			starts = new int[contacts.size()];
			ends = new int[contacts.size()];
			bones = new String[contacts.size()][];
			for (int i = 0; i < contacts.size(); i++) {
				JsonObject contact = contacts.get(i).getAsJsonObject();
				starts[i] = contact.get("start").getAsInt();
				ends[i] = contact.get("end").getAsInt();
				JsonArray names = contact.getAsJsonArray("bones");
				bones[i] = new String[names.size()];
				for (int j = 0; j < names.size(); j++)
					bones[i][j] = names.get(j).getAsString();
			}
		}

		public int contactCount() {
			return starts.length;
		}

		public boolean contact(int index, int age) {
			// Both the start and the end tick count as inside the window.
			return age >= starts[index] && age <= ends[index];
		}

		public int contactStart(int index) {
			return starts[index];
		}

		public int contactEnd(int index) {
			return ends[index];
		}

		public String[] bonesForContact(int index) {
			// Returns a copy, so edits by callers do not reach the stored bones.
			return bones[index].clone();
		}

		public double time(double age) {
			// Clamps age to the attack's ticks and maps them onto the clip length; a 40-tick
			// attack on a 1.5 s clip gives 0.75 s at age 20.
			return Math.max(0.0, Math.min(durationTicks, age)) * clipLength / durationTicks;
		}
	}

	private static double[] vector(JsonArray values) {
		// Reads the first three numbers; any further elements are ignored.
		return new double[]{values.get(0).getAsDouble(), values.get(1).getAsDouble(), values.get(2).getAsDouble()};
	}
}
