/*
 * Checks each packaged Stage 3 rig profile once, when the class is loaded, against its geometry
 * file and texture on the classpath, and caches one pass or fail result per Susanoo type. The
 * static map is filled by looping over all profiles. For each profile the geometry JSON is read
 * through validateGeometry, and then the texture's first eight bytes are compared. The first
 * failure for a profile is kept and logged. validateGeometry works through the JSON from format
 * version and description to bones, cubes, hierarchy, the marker's foot plane and the biped
 * pivots, and returns at the first mismatch.
 */
package net.mcreator.iceeramen.systems.progression;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validates the packaged Stage 3 rig: the Geometry 1.12.0 model against its profile and the
 * texture's PNG signature. When a package is invalid, the legacy Stage 3 player-attached path
 * remains selected.
 */
public final class SusanooStageThreeRigReadiness {

	/**
	 * Declared before PACKAGED, so it is already assigned when validatePackagedRigs logs during
	 * static initialization.
	 */
	private static final Logger LOGGER = LogManager.getLogger(SusanooStageThreeRigReadiness.class);
	/**
	 * Tolerance used by near. For example, 24.0000005 against 24 differs by 5e-7 and passes, while
	 * 24.00001 differs by 1e-5 and fails.
	 */
	private static final double EPSILON = 0.000001D;
	/**
	 * Built during class initialization, so the first use of any static member reads every
	 * packaged rig; a type with no profile has no entry.
	 */
	private static final Map<SusanooType, Validation> PACKAGED = validatePackagedRigs();

	private SusanooStageThreeRigReadiness() {
	}

	/**
	 * Returns false for null, for a type with no profile entry, and for a failed validation.
	 */
	public static boolean isProxyReady(SusanooType t) {
		Validation v = t == null ? null : PACKAGED.get(t);
		return v != null && v.isReady();
	}

	/**
	 * Returns null both when the rig is ready and when no result exists, so a null here does not
	 * by itself mean ready.
	 */
	public static String getFailure(SusanooType t) {
		Validation v = t == null ? null : PACKAGED.get(t);
		return v == null || v.isReady() ? null : v.getFailure();
	}

	/**
	 * Returns at the first mismatch, so only one reason is reported. The accessor helpers throw
	 * IllegalArgumentException for absent or wrongly typed members. Those, and any other runtime
	 * exception from parsing or lookups, become a "malformed geometry" failure through the
	 * surrounding catch.
	 */
	static Validation validateGeometry(SusanooStageThreeRigProfile p, Reader reader) {
		if (p == null || reader == null) return Validation.failed("Rig validation requires a profile and JSON.");
		try {
			// getAsJsonObject throws if the document root is not an object, and the catch reports
			// that as malformed.
			JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
			if (!"1.12.0".equals(string(root, "format_version"))) return Validation.failed("expected Geometry 1.12.0");
			JsonArray geos = array(root, "minecraft:geometry");
			if (geos.size() != 1) return Validation.failed("expected exactly one geometry");
			JsonObject geo = object(geos.get(0), "geometry");
			JsonObject d = object(geo.get("description"), "description");
			if (!p.getGeometryIdentifier().equals(string(d, "identifier"))) return Validation.failed("unexpected geometry identifier");
			if (!near(number(d, "visible_bounds_width"), p.getDeclaredVisibleBoundsWidth())
					|| !near(number(d, "visible_bounds_height"), p.getDeclaredVisibleBoundsHeight()))
				return Validation.failed("declared bounds do not match profile");
			JsonArray offset = array(d, "visible_bounds_offset");
			// The size check runs first, so the three get calls cannot go out of range.
			if (offset.size() != 3 || !near(offset.get(0).getAsDouble(), p.getDeclaredVisibleBoundsOffsetX())
				|| !near(offset.get(1).getAsDouble(), p.getDeclaredVisibleBoundsOffsetY())
				|| !near(offset.get(2).getAsDouble(), p.getDeclaredVisibleBoundsOffsetZ()))
				return Validation.failed("declared bounds offset does not match profile");
			JsonArray bones = array(geo, "bones");
			if (bones.size() != p.getExpectedBoneCount()) return Validation.failed("expected " + p.getExpectedBoneCount() + " bones but found " + bones.size());
			// Keyed by bone name in file order; the later checks look bones up here by name.
			Map<String, JsonObject> named = new LinkedHashMap<>();
			int cubeCount = 0, perFaceUvCount = 0, boxUvCount = 0;
			for (JsonElement be : bones) {
				JsonObject bone = object(be, "bone");
				String name = string(bone, "name");
				// put returns the earlier mapping, so a second bone with the same name is caught
				// here.
				if (named.put(name, bone) != null) return Validation.failed("duplicate bone " + name);
				if (bone.has("cubes")) {
					JsonArray cubes = array(bone, "cubes");
					cubeCount += cubes.size();
					Set<String> seen = new HashSet<>();
					for (JsonElement ce : cubes) {
						JsonObject cube = object(ce, "cube");
						// Compares serialized JSON text, so two cubes match only when their
						// members, values and member order are identical.
						if (!seen.add(cube.toString())) return Validation.failed(name + " contains an exact duplicate cube");
						Validation cubeValidation = validateCube(cube, name);
						if (!cubeValidation.isReady()) return cubeValidation;
						// validateCube has already rejected UV that is neither an array nor an
						// object, so anything that is not an object here is a Box UV array.
						if (cube.get("uv").isJsonObject()) perFaceUvCount++;
						else boxUvCount++;
					}
				}
			}
			if (cubeCount != p.getExpectedCubeCount()) return Validation.failed("expected " + p.getExpectedCubeCount() + " cubes but found " + cubeCount);
			if (perFaceUvCount != p.getExpectedPerFaceUvCubeCount()
					|| boxUvCount != p.getExpectedBoxUvCubeCount())
				return Validation.failed("expected " + p.getExpectedPerFaceUvCubeCount() + " per-face and "
						+ p.getExpectedBoxUvCubeCount() + " Box UV cubes but found " + perFaceUvCount + " and " + boxUvCount);
			// Runs after the count checks, so a count mismatch is reported before a missing bone
			// name.
			for (String required : p.getRequiredBones()) if (!named.containsKey(required)) return Validation.failed("missing required bone " + required);
			Validation hierarchy = validateHierarchy(named);
			if (!hierarchy.isReady()) return hierarchy;
			// If either bone is absent, get returns null and the resulting exception ends in the
			// malformed-geometry catch.
			if (named.get(p.getPlayerBoneName()).has("parent") || named.get("biped").has("parent"))
				return Validation.failed("player and biped must be root bones");
			// string throws when a part has no parent, so an unparented part is reported as
			// malformed geometry rather than with this message.
			for (String part : new String[] { "_Head", "Body", "RightArm", "LeftArm", "RightLeg", "LeftLeg" })
				if (!p.getPlayerBoneName().equals(string(named.get(part), "parent"))) return Validation.failed(part + " must be parented to " + p.getPlayerBoneName());
			// The lowest point of the hidden player marker's leg cubes is its foot plane,
			// which must match the profile's authored value.
			double playerFeetY = Math.min(minimumCubeY(named.get("RightLeg")), minimumCubeY(named.get("LeftLeg")));
			// A leg without cubes yields NaN, which Math.min carries through; near rejects
			// non-finite values, so that case fails here.
			if (!near(playerFeetY, p.getAuthoredPlayerFeetY())) return Validation.failed("hidden player marker has an unexpected foot plane");
			// The biped root and its six children must sit at these fixed pivots, and each call
			// also checks the parent link.
			Validation rigid = validateBonePivot(named, "biped", null, 0D, 24D, 0D);
			if (!rigid.isReady()) return rigid;
			rigid = validateBonePivot(named, "bipedHead", "biped", 0D, 24D, 0D);
			if (!rigid.isReady()) return rigid;
			rigid = validateBonePivot(named, "bipedBody", "biped", 0D, 24D, 0D);
			if (!rigid.isReady()) return rigid;
			rigid = validateBonePivot(named, "bipedRightArm", "biped", -5D, 22D, 0D);
			if (!rigid.isReady()) return rigid;
			rigid = validateBonePivot(named, "bipedLeftArm", "biped", 5D, 22D, 0D);
			if (!rigid.isReady()) return rigid;
			rigid = validateBonePivot(named, "bipedRightLeg", "biped", -2D, 12D, 0D);
			if (!rigid.isReady()) return rigid;
			rigid = validateBonePivot(named, "bipedLeftLeg", "biped", 2D, 12D, 0D);
			if (!rigid.isReady()) return rigid;
			return Validation.ready();
		} catch (RuntimeException ex) { return Validation.failed("malformed geometry: " + safeMessage(ex)); }
	}


	/**
	 * A null parent means the bone must be a root. The pivot must be exactly three numbers, each
	 * within EPSILON of x, y and z. A missing pivot array throws from array and reaches the
	 * caller's catch.
	 */
	private static Validation validateBonePivot(Map<String, JsonObject> bones, String name, String parent, double x, double y, double z) {
		JsonObject b = bones.get(name);
		if (b == null) return Validation.failed("missing required bone " + name);
		if (parent == null) {
			if (b.has("parent")) return Validation.failed(name + " must be a root bone");
		} else if (!parent.equals(string(b, "parent"))) return Validation.failed(name + " must be parented to " + parent);
		JsonArray pivot = array(b, "pivot");
		return pivot.size() == 3 && near(pivot.get(0).getAsDouble(), x) && near(pivot.get(1).getAsDouble(), y)
			&& near(pivot.get(2).getAsDouble(), z) ? Validation.ready() : Validation.failed(name + " has an unexpected pivot");
	}

	/**
	 * Takes, over all cubes, the lower of origin y and origin y plus height, minus inflation, so
	 * negative sizes are handled. Example: origin y 0, size y 12 and inflate 0.25 give min(0, 12)
	 * - 0.25 = -0.25. Returns NaN for a null bone or one without cubes.
	 */
	private static double minimumCubeY(JsonObject bone) {
		if (bone == null || !bone.has("cubes")) return Double.NaN;
		JsonArray cubes = array(bone, "cubes");
		double min = Double.POSITIVE_INFINITY;
		for (JsonElement e : cubes) {
			JsonObject c = object(e, "player marker cube");
			JsonArray origin = array(c, "origin"), size = array(c, "size");
			double y = origin.get(1).getAsDouble();
			double height = y + size.get(1).getAsDouble();
			double inflate = c.has("inflate") ? c.get("inflate").getAsDouble() : 0D;
			min = Math.min(min, Math.min(y, height) - inflate);
		}
		return min;
	}

	private static Validation validateCube(JsonObject cube, String bone) {
		// Origin and size must each be exactly three finite numbers before any coordinate is read.
		if (!vector(cube, "origin", 3) || !vector(cube, "size", 3)) return Validation.failed(bone + " has malformed cube coordinates");
		double inflate = 0D;
		if (cube.has("inflate")) {
			JsonElement value = cube.get("inflate");
			if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
				return Validation.failed(bone + " has malformed cube inflation");
			}
			inflate = value.getAsDouble();
			// A numeric literal too large for a double parses to infinity and is rejected here.
			if (!Double.isFinite(inflate)) return Validation.failed(bone + " has malformed cube inflation");
		}
		// An inflation that turns any cube dimension negative is rejected.
		JsonArray size = cube.getAsJsonArray("size");
		// Inflation grows both sides of each axis, so it is added twice. A size of 2 with inflate
		// -1 gives 0 and passes; with -1.5 it gives -1 and fails.
		for (JsonElement s : size) if (s.getAsDouble() + inflate * 2D < 0D) return Validation.failed(bone + " cube inflation inverts a dimension");
		if (!cube.has("uv")) return Validation.failed(bone + " cube is missing UV data");
		JsonElement uv = cube.get("uv");
		// An array UV is a Box UV; an object UV is a per-face map.
		if (uv.isJsonArray()) {
			if (!vector(uv.getAsJsonArray(), 2)) return Validation.failed(bone + " has malformed Box UV data");
		} else if (!uv.isJsonObject()) return Validation.failed(bone + " has malformed UV data");
		else {
			JsonObject faces = uv.getAsJsonObject();
			// An empty face map is rejected; each face present must hold a two-number uv and a
			// two-number uv_size.
			if (faces.entrySet().isEmpty()) return Validation.failed(bone + " cube has no rendered UV faces");
			for (Map.Entry<String, JsonElement> f : faces.entrySet()) {
				// A face entry that is not an object throws from object, and the caller's catch
				// reports it as malformed geometry.
				JsonObject face = object(f.getValue(), bone + " " + f.getKey() + " UV");
				if (!vector(face, "uv", 2) || !vector(face, "uv_size", 2)) return Validation.failed(bone + " has malformed " + f.getKey() + " face UV data");
			}
		}
		// Pivot and rotation are optional, but when present each must be three finite numbers.
		if (cube.has("pivot") && !vector(cube, "pivot", 3)) return Validation.failed(bone + " has malformed cube pivot");
		if (cube.has("rotation") && !vector(cube, "rotation", 3)) return Validation.failed(bone + " has malformed cube rotation");
		return Validation.ready();
	}

	/**
	 * For each bone, first confirms that its parent name exists, then walks the parent links while
	 * recording visited names. Example: if A has parent B and B has parent A, starting at A adds
	 * A, then B, then meets A again and reports a cycle. The walk stops at a bone with no parent.
	 */
	private static Validation validateHierarchy(Map<String, JsonObject> bones) {
		for (Map.Entry<String, JsonObject> e : bones.entrySet()) {
			JsonObject b = e.getValue();
			if (b.has("parent")) { String parent = string(b, "parent"); if (!bones.containsKey(parent)) return Validation.failed(e.getKey() + " has missing parent " + parent); }
			Set<String> path = new HashSet<>(); String current = e.getKey();
			while (current != null) { if (!path.add(current)) return Validation.failed("cyclic bone hierarchy at " + e.getKey()); JsonObject next = bones.get(current); current = next == null || !next.has("parent") ? null : string(next, "parent"); }
		}
		return Validation.ready();
	}

	/**
	 * EnumMap keeps entries in enum order, and the result is wrapped read-only because it is
	 * shared by every caller. Each failing profile is logged once here.
	 */
	private static Map<SusanooType, Validation> validatePackagedRigs() {
		Map<SusanooType, Validation> out = new EnumMap<>(SusanooType.class);
		for (SusanooStageThreeRigProfile p : SusanooStageThreeRigProfile.all()) {
			Validation v = validatePackagedRig(p);
			out.put(p.getType(), v);
			if (!v.isReady()) LOGGER.warn("Packaged Stage 3 {} rig is invalid; retaining the legacy player-attached Stage 3 path: {}", p.getType().getId(), v.getFailure());
		}
		return Collections.unmodifiableMap(out);
	}

	/**
	 * Geometry is checked first, and the texture is opened only when the geometry passes.
	 * try-with-resources closes both streams, including on early return.
	 */
	private static Validation validatePackagedRig(SusanooStageThreeRigProfile p) {
		String geoPath = classpath(p.getGeometryResource());
		ClassLoader loader = SusanooStageThreeRigReadiness.class.getClassLoader();
		try (InputStream geo = loader.getResourceAsStream(geoPath)) {
			if (geo == null) return Validation.failed("missing packaged geometry " + p.getGeometryResource());
			// Decodes as UTF-8 whatever the platform default charset is.
			Validation geoValidation = validateGeometry(p, new InputStreamReader(geo, StandardCharsets.UTF_8));
			if (!geoValidation.isReady()) return geoValidation;
		} catch (IOException ex) { return Validation.failed("could not read packaged geometry: " + safeMessage(ex)); }
		String texPath = classpath(p.getTextureResource());
		try (InputStream tex = loader.getResourceAsStream(texPath)) {
			if (tex == null) return Validation.failed("missing packaged texture " + p.getTextureResource());
			// Compares the first eight bytes in order with a fixed sequence. read returns -1 at
			// end of stream, which matches no entry, so a shorter file fails.
			for (int sig : new int[] { 137, 80, 78, 71, 13, 10, 26, 10 })
				if (tex.read() != sig) return Validation.failed("packaged texture is not a PNG " + p.getTextureResource());
		} catch (IOException ex) { return Validation.failed("could not read packaged texture: " + safeMessage(ex)); }
		return Validation.ready();
	}

	/**
	 * Builds "assets/" followed by the results of func_110624_b and func_110623_a, joined by a
	 * slash. ClassLoader.getResourceAsStream expects a path with no leading slash.
	 */
	private static String classpath(ResourceLocation l) { return "assets/" + l.func_110624_b() + "/" + l.func_110623_a(); }
	/**
	 * These accessors throw IllegalArgumentException naming the member instead of returning null.
	 * They depend on the catch in validateGeometry to turn that into a failure.
	 */
	private static JsonArray array(JsonObject o, String n) { if (o == null || !o.has(n) || !o.get(n).isJsonArray()) throw new IllegalArgumentException("missing array " + n); return o.getAsJsonArray(n); }
	private static JsonObject object(JsonElement e, String n) { if (e == null || !e.isJsonObject()) throw new IllegalArgumentException("missing object " + n); return e.getAsJsonObject(); }
	private static String string(JsonObject o, String n) { if (o == null || !o.has(n) || !o.get(n).isJsonPrimitive()) throw new IllegalArgumentException("missing string " + n); return o.get(n).getAsString(); }
	private static double number(JsonObject o, String n) { if (o == null || !o.has(n) || !o.get(n).isJsonPrimitive()) throw new IllegalArgumentException("missing number " + n); return o.get(n).getAsDouble(); }
	private static boolean vector(JsonObject o, String n, int size) { return o != null && o.has(n) && o.get(n).isJsonArray() && vector(o.getAsJsonArray(n), size); }
	/**
	 * Requires exactly size elements, each a primitive that converts to a finite double. A
	 * non-numeric string makes getAsDouble throw; that is caught and returns false.
	 */
	private static boolean vector(JsonArray a, int size) { if (a == null || a.size() != size) return false; for (JsonElement e : a) { if (e == null || !e.isJsonPrimitive()) return false; try { if (!Double.isFinite(e.getAsDouble())) return false; } catch (RuntimeException ex) { return false; } } return true; }
	/**
	 * NaN and infinite values never count as near, even to themselves.
	 */
	private static boolean near(double left, double right) { return Double.isFinite(left) && Double.isFinite(right) && Math.abs(left - right) <= EPSILON; }
	/**
	 * For a non-null throwable whose message is null or blank, falls back to its simple class
	 * name, for example "NullPointerException".
	 */
	private static String safeMessage(Throwable t) { String m = t == null ? null : t.getMessage(); return m == null || m.trim().isEmpty() ? t.getClass().getSimpleName() : m; }

	/**
	 * Immutable result. A null failure means ready, and ready() always returns the one shared
	 * READY instance.
	 */
	static final class Validation {
		private static final Validation READY = new Validation(null);
		private final String failure;
		private Validation(String failure) { this.failure = failure; }
		static Validation ready() { return READY; }
		/**
		 * A null or blank reason is replaced, so a failed result never has a null failure and
		 * isReady stays false for it.
		 */
		static Validation failed(String failure) { return new Validation(failure == null || failure.trim().isEmpty() ? "unknown rig validation failure" : failure); }
		boolean isReady() { return failure == null; }
		String getFailure() { return failure; }
	}
}
