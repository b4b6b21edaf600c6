/*
 * Checks that the packaged rig assets for each Susanoo type are complete and well-formed, and
 * answers whether a selected type and stage may use its piloted rig. When the class is first
 * initialised it looks up every type's stage-5 profile and, for profiles that are
 * PerfectSusanooAssetProfile instances, reads the geometry JSON, PNG texture and animation JSON
 * from the classpath in that order, stopping at the first failure. These results are cached in
 * PERFECT. The public queries resolve a profile for the given type and stage, hand stage-three
 * profiles to SusanooStageThreeRigReadiness, and otherwise read the cached result. Parsing helpers
 * throw IllegalArgumentException, and each validator catches it and turns it into a failed
 * Validation carrying a message.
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
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;

/** Fail-closed validator for packaged piloted-Susanoo rigs and lifecycle proxy gates. */
public final class SusanooPilotedRigReadiness {
	/**
	 * Tolerance used by near() when matching face rotations and inflation values, so an inflate of
	 * -0.0010000004 still counts as -0.001.
	 */
	private static final double EPSILON = 1.0E-6D;
	/**
	 * Built once during class initialisation, so every packaged resource is read when the class is
	 * first used. The results are fixed afterwards and the map cannot be modified.
	 */
	private static final Map<SusanooType, Validation> PERFECT = validatePackagedPerfect();

	private SusanooPilotedRigReadiness() {
	}

	/**
	 * True only when a profile exists for the type and stage, and that profile's readiness check
	 * passes. Stage-three profiles are delegated; all other profiles use the cached result keyed
	 * by the profile's own type.
	 */
	public static boolean isProxyReady(@Nullable SusanooType selectedType, int selectedStage) {
		SusanooPilotedRigProfile profile = SusanooPilotedRigProfiles.forStage(selectedType, selectedStage);
		if (profile == null)
			return false;
		if (profile instanceof SusanooStageThreeRigProfile)
			return SusanooStageThreeRigReadiness.isProxyReady(selectedType);
		Validation validation = PERFECT.get(profile.getType());
		return validation != null && validation.isReady();
	}

	/**
	 * Mirrors isProxyReady. It returns null exactly when that method would return true, because a
	 * ready Validation holds a null failure.
	 */
	@Nullable
	public static String getFailure(@Nullable SusanooType selectedType, int selectedStage) {
		SusanooPilotedRigProfile profile = SusanooPilotedRigProfiles.forStage(selectedType, selectedStage);
		if (profile == null)
			return "unsupported piloted Susanoo stage/type";
		if (profile instanceof SusanooStageThreeRigProfile)
			return SusanooStageThreeRigReadiness.getFailure(selectedType);
		Validation validation = PERFECT.get(profile.getType());
		return validation == null ? "missing dedicated Perfect rig validation" : validation.getFailure();
	}

	/**
	 * Validates against the Sasuke Perfect profile when the caller supplies none.
	 */
	static Validation validatePerfectGeometry(Reader reader) {
		return validatePerfectGeometry(reader, SasukePerfectSusanooRigProfile.INSTANCE);
	}

	/**
	 * Checks run in a fixed order and the first mismatch is returned. The order is header fields,
	 * per-bone and per-cube shape, then totals, rotations, mirrored faces, inflations, required
	 * bones and finally parent links.
	 */
	static Validation validatePerfectGeometry(Reader reader, PerfectSusanooAssetProfile profile) {
		if (reader == null)
			return Validation.failed("Perfect geometry is missing.");
		if (profile == null)
			return Validation.failed("Perfect geometry profile is missing.");
		try {
			// Gson parse errors are RuntimeExceptions, so they land in the catch at the end along
			// with the helper exceptions.
			JsonObject root = object(new JsonParser().parse(reader), "root");
			if (!profile.getGeometryFormatVersion().equals(string(root, "format_version")))
				return Validation.failed("expected Geometry " + profile.getGeometryFormatVersion());
			JsonArray geometries = array(root, "minecraft:geometry");
			if (geometries.size() != 1)
				return Validation.failed("expected exactly one geometry");
			JsonObject geometry = object(geometries.get(0), "geometry");
			JsonObject description = object(geometry.get("description"), "description");
			if (!profile.getGeometryIdentifier().equals(string(description, "identifier")))
				return Validation.failed("unexpected geometry identifier");
			if (integer(description, "texture_width") != profile.getDeclaredTextureWidth()
					|| integer(description, "texture_height") != profile.getDeclaredTextureHeight())
				return Validation.failed("unexpected declared texture canvas");
			JsonArray bones = array(geometry, "bones");
			if (bones.size() != profile.getExpectedBoneCount())
				return Validation.failed("expected " + profile.getExpectedBoneCount() + " bones but found " + bones.size());
			// Parent names are gathered here and only checked after the loop. This lets a bone
			// name a parent that is declared later in the array.
			Set<String> boneNames = new HashSet<String>();
			Set<String> parents = new HashSet<String>();
			int cubeCount = 0;
			int perFaceUvCubeCount = 0;
			int boxUvCubeCount = 0;
			// Slots 0 to 3 count faces whose uv_rotation is 0, 90, 180 or 270. The counter arrays
			// are passed to validateFaces so it can increment them in place.
			int[] faceRotationCounts = new int[4];
			int[] mirroredUvFaceCount = new int[1];
			int negativeOneThousandthInflateCount = 0;
			int negativeTwoThousandthsInflateCount = 0;
			for (JsonElement boneElement : bones) {
				JsonObject bone = object(boneElement, "bone");
				String name = string(bone, "name");
				if (!boneNames.add(name))
					return Validation.failed("duplicate bone " + name);
				if ((bone.has("pivot") && !vector(bone, "pivot", 3))
						|| (bone.has("rotation") && !vector(bone, "rotation", 3)))
					return Validation.failed(name + " has malformed bone transform data");
				if (bone.has("parent"))
					parents.add(string(bone, "parent"));
				// A bone without cubes is allowed and still counts towards the expected bone
				// total.
				if (!bone.has("cubes"))
					continue;
				JsonArray boneCubes = array(bone, "cubes");
				cubeCount += boneCubes.size();
				// Duplicates are detected by comparing each cube's serialised JSON, and only
				// within the current bone. Identical cubes in two different bones, or cubes whose
				// keys appear in a different order, are treated as distinct.
				Set<String> uniqueCubes = new HashSet<String>();
				for (JsonElement cubeElement : boneCubes) {
					JsonObject cube = object(cubeElement, name + " cube");
					if (!uniqueCubes.add(cube.toString()))
						return Validation.failed(name + " contains an exact duplicate cube");
					// Here "uv" only has to be present; whether it is a Box UV array or a per-face
					// object is decided further down.
					if (!vector(cube, "origin", 3) || !vector(cube, "size", 3) || !cube.has("uv"))
						return Validation.failed(name + " has malformed cube coordinates or UV data");
					double inflate = 0.0D;
					if (cube.has("inflate")) {
						JsonElement inflateElement = cube.get("inflate");
						if (!inflateElement.isJsonPrimitive() || !inflateElement.getAsJsonPrimitive().isNumber()
								|| !Double.isFinite(inflateElement.getAsDouble()))
							return Validation.failed(name + " has malformed cube inflation");
						inflate = inflateElement.getAsDouble();
						// Only inflations near -0.001 or -0.002 are tallied. Any other finite
						// inflation is accepted but left uncounted.
						if (near(inflate, -0.001D))
							negativeOneThousandthInflateCount++;
						else if (near(inflate, -0.002D))
							negativeTwoThousandthsInflateCount++;
					}
					// Each size component plus twice the inflation must stay non-negative. For
					// example, a size of 0 with inflate -0.001 gives -0.002 and fails, while a
					// size of 1 with -0.002 gives 0.996 and passes.
					JsonArray size = cube.getAsJsonArray("size");
					for (JsonElement dimension : size) {
						if (dimension.getAsDouble() + inflate * 2.0D < 0.0D)
							return Validation.failed(name + " cube inflation inverts a dimension");
					}
					if ((cube.has("pivot") && !vector(cube, "pivot", 3))
							|| (cube.has("rotation") && !vector(cube, "rotation", 3)))
						return Validation.failed(name + " has malformed cube transform data");
					JsonElement uv = cube.get("uv");
					// A two-number array counts as Box UV and a JSON object as per-face UV. Any
					// other UV shape fails.
					if (uv.isJsonArray()) {
						if (!vector(uv.getAsJsonArray(), 2))
							return Validation.failed(name + " has malformed Box UV data");
						boxUvCubeCount++;
						continue;
					}
					if (uv.isJsonObject()) {
						Validation uvValidation = validateFaces(name, uv.getAsJsonObject(), faceRotationCounts,
								mirroredUvFaceCount);
						if (!uvValidation.isReady())
							return uvValidation;
						perFaceUvCubeCount++;
						continue;
					}
					return Validation.failed(name + " has malformed UV data");
				}
			}
			// Totals are compared against the profile only after every bone has passed its own
			// checks.
			if (cubeCount != profile.getExpectedCubeCount())
				return Validation.failed("expected " + profile.getExpectedCubeCount() + " cubes but found " + cubeCount);
			if (perFaceUvCubeCount != profile.getExpectedPerFaceUvCubeCount()
					|| boxUvCubeCount != profile.getExpectedBoxUvCubeCount())
				return Validation.failed("expected " + profile.getExpectedPerFaceUvCubeCount()
						+ " per-face and " + profile.getExpectedBoxUvCubeCount()
						+ " Box UV cubes but found " + perFaceUvCubeCount + " and " + boxUvCubeCount);
			// An explicit uv_rotation of 0 is rejected because slot 0 must stay at zero. Faces
			// with no uv_rotation key are not counted in any slot.
			int nonzeroFaceRotations = faceRotationCounts[1] + faceRotationCounts[2] + faceRotationCounts[3];
			int expectedNonzeroFaceRotations = profile.getExpected90DegreeFaceCount()
					+ profile.getExpected180DegreeFaceCount() + profile.getExpected270DegreeFaceCount();
			if (faceRotationCounts[0] != 0 || nonzeroFaceRotations != expectedNonzeroFaceRotations
					|| faceRotationCounts[1] != profile.getExpected90DegreeFaceCount()
					|| faceRotationCounts[2] != profile.getExpected180DegreeFaceCount()
					|| faceRotationCounts[3] != profile.getExpected270DegreeFaceCount())
				return Validation.failed("expected Perfect UV rotations 90x" + profile.getExpected90DegreeFaceCount()
						+ ", 180x" + profile.getExpected180DegreeFaceCount() + ", 270x" + profile.getExpected270DegreeFaceCount()
						+ " but found 0x" + faceRotationCounts[0] + ", 90x" + faceRotationCounts[1]
						+ ", 180x" + faceRotationCounts[2] + ", 270x" + faceRotationCounts[3]);
			// A face counts as mirrored once if either uv_size component is negative, even when
			// both are.
			if (mirroredUvFaceCount[0] != profile.getExpectedMirroredUvFaceCount())
				return Validation.failed("expected " + profile.getExpectedMirroredUvFaceCount()
						+ " mirrored UV faces but found " + mirroredUvFaceCount[0]);
			if (negativeOneThousandthInflateCount != profile.getExpectedNegativeOneThousandthInflateCount()
					|| negativeTwoThousandthsInflateCount
							!= profile.getExpectedNegativeTwoThousandthsInflateCount())
				return Validation.failed("expected exact Perfect inflations -0.001x"
						+ profile.getExpectedNegativeOneThousandthInflateCount() + " and -0.002x"
						+ profile.getExpectedNegativeTwoThousandthsInflateCount()
						+ " but found -0.001x" + negativeOneThousandthInflateCount
						+ " and -0.002x" + negativeTwoThousandthsInflateCount);
			// The missing set is built only to name the absent bones in the failure message.
			if (!boneNames.containsAll(profile.getRequiredBones())) {
				Set<String> missing = new HashSet<String>(profile.getRequiredBones());
				missing.removeAll(boneNames);
				return Validation.failed("missing required bones " + missing);
			}
			// Parents are pruned to the unknown names only for the message, because the method
			// returns immediately afterwards.
			if (!boneNames.containsAll(parents)) {
				parents.removeAll(boneNames);
				return Validation.failed("missing parent bones " + parents);
			}
			return Validation.ready();
		} catch (RuntimeException exception) {
			return Validation.failed("malformed Perfect geometry: " + safeMessage(exception));
		}
	}

	/**
	 * Unlike geometry, the animation check takes no profile. The format version, the single
	 * "flight" animation and the two wing bone names are fixed here.
	 */
	static Validation validatePerfectAnimation(Reader reader) {
		if (reader == null)
			return Validation.failed("Perfect animation is missing.");
		try {
			JsonObject root = object(new JsonParser().parse(reader), "root");
			if (!"1.8.0".equals(string(root, "format_version")))
				return Validation.failed("expected Animation 1.8.0");
			JsonObject animations = object(root.get("animations"), "animations");
			if (animations.entrySet().size() != 1 || !animations.has("flight"))
				return Validation.failed("expected sole flight animation");
			JsonObject flight = object(animations.get("flight"), "flight");
			// "loop" must be a JSON boolean that is true. The string "true" or a missing key
			// fails.
			if (!flight.has("loop") || !flight.get("loop").isJsonPrimitive()
					|| !flight.getAsJsonPrimitive("loop").isBoolean() || !flight.get("loop").getAsBoolean())
				return Validation.failed("flight animation must loop");
			JsonObject targets = object(flight.get("bones"), "flight bones");
			if (!targets.has("Right_Wing") || !targets.has("Left_Wing"))
				return Validation.failed("flight animation must target both wings");
			// Together with the check above, this means the targets are exactly Right_Wing and
			// Left_Wing and nothing else.
			for (Map.Entry<String, JsonElement> target : targets.entrySet()) {
				if (!"Right_Wing".equals(target.getKey()) && !"Left_Wing".equals(target.getKey()))
					return Validation.failed("flight animation has unexpected target " + target.getKey());
				JsonObject wing = object(target.getValue(), target.getKey() + " animation");
				if (!animationVector(wing, "rotation") || !animationVector(wing, "position"))
					return Validation.failed(target.getKey() + " animation must contain rotation and position vectors");
			}
			return Validation.ready();
		} catch (RuntimeException exception) {
			return Validation.failed("malformed Perfect animation: " + safeMessage(exception));
		}
	}

	static Validation validatePerfectTexture(InputStream stream) {
		return validatePerfectTexture(stream, SasukePerfectSusanooRigProfile.INSTANCE);
	}

	static Validation validatePerfectTexture(InputStream stream, PerfectSusanooAssetProfile profile) {
		if (stream == null)
			return Validation.failed("Perfect texture is missing.");
		if (profile == null)
			return Validation.failed("Perfect texture profile is missing.");
		try {
			// Twenty-four bytes cover the eight-byte signature plus the first chunk's length,
			// type, width and height. The loop is needed because read may return fewer bytes than
			// requested, and -1 before the buffer fills means the file is too short.
			byte[] header = new byte[24];
			for (int offset = 0; offset < header.length;) {
				int read = stream.read(header, offset, header.length - offset);
				if (read < 0)
					return Validation.failed("Perfect texture has a short header");
				offset += read;
			}
			int[] signature = { 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
			for (int i = 0; i < signature.length; i++)
				if ((header[i] & 255) != signature[i])
					return Validation.failed("Perfect texture is not a PNG");
			// The first chunk must be IHDR with a declared length of 13, as the PNG standard
			// requires.
			if (readInt(header, 8) != 13 || header[12] != 'I' || header[13] != 'H'
					|| header[14] != 'D' || header[15] != 'R')
				return Validation.failed("Perfect texture is missing PNG IHDR");
			// Width and height are read as big-endian ints. A value above Integer.MAX_VALUE comes
			// out negative and simply fails the size comparison.
			int width = readInt(header, 16);
			int height = readInt(header, 20);
			if (width != profile.getTexturePixelWidth() || height != profile.getTexturePixelHeight())
				return Validation.failed("Perfect texture must be " + profile.getTexturePixelWidth()
						+ "x" + profile.getTexturePixelHeight());
			// Only the header is inspected; the image data after it is never read.
			return Validation.ready();
		} catch (IOException exception) {
			return Validation.failed("could not read Perfect texture: " + safeMessage(exception));
		}
	}

	private static Validation validateFaces(String boneName, JsonObject faces, int[] rotations,
			int[] mirroredUvFaceCount) {
		// A per-face UV object with no entries fails, because such a cube would render no faces.
		if (faces.entrySet().isEmpty())
			return Validation.failed(boneName + " cube has no rendered UV faces");
		for (Map.Entry<String, JsonElement> entry : faces.entrySet()) {
			JsonObject face = object(entry.getValue(), boneName + " " + entry.getKey() + " UV");
			if (!vector(face, "uv", 2) || !vector(face, "uv_size", 2))
				return Validation.failed(boneName + " has malformed " + entry.getKey() + " face UV data");
			JsonArray uvSize = face.getAsJsonArray("uv_size");
			// A negative uv_size, such as [-16, 8], is counted as a mirrored face.
			if (uvSize.get(0).getAsDouble() < 0.0D || uvSize.get(1).getAsDouble() < 0.0D)
				mirroredUvFaceCount[0]++;
			if (!face.has("uv_rotation"))
				continue;
			JsonElement rotationElement = face.get("uv_rotation");
			if (!rotationElement.isJsonPrimitive() || !rotationElement.getAsJsonPrimitive().isNumber())
				return Validation.failed(boneName + " has non-numeric " + entry.getKey() + " UV rotation");
			double rotation = rotationElement.getAsDouble();
			// Maps the rotation to a slot. Values such as 45, 360 or -90 give -1 and fail.
			int index = near(rotation, 0.0D) ? 0
					: near(rotation, 90.0D) ? 1
							: near(rotation, 180.0D) ? 2 : near(rotation, 270.0D) ? 3 : -1;
			if (index < 0)
				return Validation.failed(boneName + " has non-quarter-turn " + entry.getKey() + " UV rotation");
			rotations[index]++;
		}
		return Validation.ready();
	}

	/**
	 * Every enum constant gets an entry. Types whose stage-5 profile is missing or of another kind
	 * get a failure instead.
	 */
	private static Map<SusanooType, Validation> validatePackagedPerfect() {
		EnumMap<SusanooType, Validation> results = new EnumMap<SusanooType, Validation>(SusanooType.class);
		for (SusanooType type : SusanooType.values()) {
			SusanooPilotedRigProfile selected = SusanooPilotedRigProfiles.forStage(type, 5);
			Validation validation = selected instanceof PerfectSusanooAssetProfile
					? validatePackagedPerfect((PerfectSusanooAssetProfile) selected)
					: Validation.failed("missing dedicated Perfect rig profile");
			results.put(type, validation);
		}
		return Collections.unmodifiableMap(results);
	}

	/**
	 * Geometry, texture and animation are checked in that order, and later resources are not
	 * opened after an earlier failure. Each stream is closed by try-with-resources even when the
	 * validator returns early.
	 */
	private static Validation validatePackagedPerfect(PerfectSusanooAssetProfile profile) {
		ClassLoader loader = SusanooPilotedRigReadiness.class.getClassLoader();
		try (InputStream stream = loader.getResourceAsStream(classpath(profile.getGeometryResource()))) {
			// A resource that cannot be found yields a null stream, which becomes a null reader
			// and produces the "missing" message.
			Validation validation = validatePerfectGeometry(
					stream == null ? null : new InputStreamReader(stream, StandardCharsets.UTF_8), profile);
			if (!validation.isReady())
				return validation;
		} catch (IOException exception) {
			return Validation.failed("could not read Perfect geometry: " + safeMessage(exception));
		}
		try (InputStream stream = loader.getResourceAsStream(classpath(profile.getTextureResource()))) {
			Validation validation = validatePerfectTexture(stream, profile);
			if (!validation.isReady())
				return validation;
		} catch (IOException exception) {
			return Validation.failed("could not read Perfect texture: " + safeMessage(exception));
		}
		try (InputStream stream = loader.getResourceAsStream(classpath(profile.getAnimationResource()))) {
			return validatePerfectAnimation(
					stream == null ? null : new InputStreamReader(stream, StandardCharsets.UTF_8));
		} catch (IOException exception) {
			return Validation.failed("could not read Perfect animation: " + safeMessage(exception));
		}
	}

	private static String classpath(ResourceLocation location) {
		// Builds the classpath location "assets/" + func_110624_b() + "/" + func_110623_a() for
		// the given location.
		return location == null ? "" : "assets/" + location.func_110624_b() + "/" + location.func_110623_a();
	}

	/**
	 * Each lookup helper below throws IllegalArgumentException instead of returning null, so
	 * callers can chain them without null checks.
	 */
	private static JsonArray array(JsonObject object, String name) {
		if (object == null || !object.has(name) || !object.get(name).isJsonArray())
			throw new IllegalArgumentException("missing array " + name);
		return object.getAsJsonArray(name);
	}

	private static JsonObject object(JsonElement element, String name) {
		if (element == null || !element.isJsonObject())
			throw new IllegalArgumentException("missing object " + name);
		return element.getAsJsonObject();
	}

	/**
	 * Accepts any JSON primitive, so a number or boolean is converted to its string form rather
	 * than rejected.
	 */
	private static String string(JsonObject object, String name) {
		if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive())
			throw new IllegalArgumentException("missing string " + name);
		return object.get(name).getAsString();
	}

	private static int integer(JsonObject object, String name) {
		if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive()
				|| !object.getAsJsonPrimitive(name).isNumber())
			throw new IllegalArgumentException("missing integer " + name);
		return object.get(name).getAsInt();
	}

	/**
	 * True only when the named field is an array of exactly the given length whose components are
	 * all finite numbers.
	 */
	private static boolean vector(JsonObject object, String name, int length) {
		return object != null && object.has(name) && object.get(name).isJsonArray()
				&& vector(object.getAsJsonArray(name), length);
	}

	private static boolean vector(JsonArray vector, int length) {
		if (vector == null || vector.size() != length)
			return false;
		for (JsonElement component : vector)
			if (component == null || !component.isJsonPrimitive() || !component.getAsJsonPrimitive().isNumber()
					|| !Double.isFinite(parsedDouble(component)))
				return false;
		return true;
	}

	/**
	 * Requires an object holding a three-element "vector" array. Each element must be either a
	 * finite number or a non-blank string.
	 */
	private static boolean animationVector(JsonObject object, String name) {
		if (object == null || !object.has(name) || !object.get(name).isJsonObject())
			return false;
		JsonObject keyframe = object.getAsJsonObject(name);
		if (!keyframe.has("vector") || !keyframe.get("vector").isJsonArray())
			return false;
		JsonArray vector = keyframe.getAsJsonArray("vector");
		if (vector.size() != 3)
			return false;
		for (JsonElement component : vector)
			if (component == null || !component.isJsonPrimitive())
				return false;
			else if (component.getAsJsonPrimitive().isNumber()) {
				if (!Double.isFinite(component.getAsDouble()))
					return false;
			} else if (!component.getAsJsonPrimitive().isString()
					|| component.getAsString().trim().isEmpty())
				return false;
		return true;
	}

	private static double parsedDouble(JsonElement element) {
		try {
			return element.getAsDouble();
		} catch (RuntimeException rejected) {
			return Double.NaN;
		}
	}

	/**
	 * Combines four bytes in big-endian order; masking with 255 stops sign extension of negative
	 * bytes.
	 */
	private static int readInt(byte[] bytes, int offset) {
		return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16
				| (bytes[offset + 2] & 255) << 8 | (bytes[offset + 3] & 255);
	}

	private static boolean near(double actual, double expected) {
		// A non-finite actual value, such as NaN or an infinity, is never treated as near
		// anything.
		return Double.isFinite(actual) && Math.abs(actual - expected) <= EPSILON;
	}

	private static String safeMessage(Throwable throwable) {
		String message = throwable == null ? null : throwable.getMessage();
		// Falls back to the exception's simple class name when the message is null or blank, so
		// failure text is never empty.
		return message == null || message.trim().isEmpty() ? throwable.getClass().getSimpleName() : message;
	}

	/**
	 * A null failure means ready. All ready results share the single READY instance.
	 */
	static final class Validation {
		private static final Validation READY = new Validation(null);
		private final String failure;

		private Validation(String failure) {
			this.failure = failure;
		}

		static Validation ready() {
			return READY;
		}

		static Validation failed(String failure) {
			// Blank or null messages are replaced, so failed() can never produce a result that
			// reports itself as ready.
			return new Validation(failure == null || failure.trim().isEmpty() ? "unknown Perfect rig validation failure" : failure);
		}

		boolean isReady() {
			return failure == null;
		}

		String getFailure() {
			return failure;
		}
	}
}
